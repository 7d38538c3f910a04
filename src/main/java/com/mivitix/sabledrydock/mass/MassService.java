package com.mivitix.sabledrydock.mass;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.patch.ScalePatches;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Applies mass and center-of-mass overrides to sub-levels as described in {@link MassOverride}.
 *
 * <p>It refuses mass edits if the mass patch is not applied and clamps
 * center-of-mass overrides to the plot bounds.
 */
public final class MassService {
    /** The smallest mass accepted. */
    public static final double MIN_MASS = 0.05;

    /** The largest mass accepted. */
    public static final double MAX_MASS = 1.0e9;

    /** The patch these editing entry points depend on. */
    private static final String PATCH = "MergedMassTrackerOverrideMixin";

    private MassService() {}

    public static boolean isValidMass(final double mass) {
        // NaN fails the finiteness check. Both limits are inclusive, so 0.05 and 1e9 pass.
        return Double.isFinite(mass) && mass >= MIN_MASS && mass <= MAX_MASS;
    }

    /**
     * Mass scales with volume. Using cube of the linear factor.
     */
    public static double massScale(final ServerSubLevel subLevel) {
        final double scale = SubLevelScale.target(subLevel);
        // A target scale of 2 gives 8 times the mass; an invalid scale leaves the mass unchanged.
        return SubLevelScale.isValid(scale) ? scale * scale * scale : 1.0;
    }

    /**
     * This sub-level's recorded natural mass multiplied by {@link #massScale}.
     */
    public static double naturalMass(final ServerSubLevel subLevel) {
        // Returns NaN before the first recording.
        return MassOverrides.naturalMass(subLevel) * massScale(subLevel);
    }

    /**
     * The overridden mass if one is set, otherwise the natural mass.
     */
    public static double effectiveMass(final ServerSubLevel subLevel) {
        final Double overridden = MassOverrides.get(subLevel).mass();

        // An override is used as is, without multiplying by massScale.
        return overridden != null ? overridden : naturalMass(subLevel);
    }

    /**
     * The plot's block bounds, or null if a sub-level has no plot.
     */
    @Nullable
    public static BoundingBox3ic bounds(final ServerSubLevel subLevel) {
        return subLevel.getPlot() == null ? null : subLevel.getPlot().getBoundingBox();
    }

    /**
     * Sets a sub-level's overrides. A null component is computed from the blocks.
     * A center-of-mass override is clamped to the sub-level's plot bounds.
     *
     * @return null on success or when nothing changed, otherwise a message component
     *     describing why the change was refused.
     */
    @Nullable
    public static Component set(
        final ServerSubLevel subLevel,
        @Nullable final Double mass,
        @Nullable final Vector3dc centerOfMass,
        final String requestedBy
    ) {
        // Editing needs the mass patch.
        if (!ScalePatches.isApplied(PATCH)) {
            SableDrydock.LOGGER.error(
                "[sable_drydock] Mass editing refused: patch {} not applied",
                PATCH
            );
            // The refusal happens before any validation, so nothing is stored.
            return Component.translatable("message.sable_drydock.mass_patch_missing");
        }

        // The mass is checked before the center of mass, so only the first problem found is
        // reported.
        if (mass != null && !isValidMass(mass)) {
            return Component.translatable(
                "message.sable_drydock.mass_out_of_range",
                format(MIN_MASS), format(MAX_MASS)
            );
        }
        Vector3d clamped = null;

        // Clamp the center of mass to the bounds.
        if (centerOfMass != null) {
            final BoundingBox3ic bounds = bounds(subLevel);

            // A sub-level without a plot, or a NaN or infinite center, gets the same refusal as a
            // point outside.
            if (bounds == null || !centerOfMass.isFinite()) {
                return Component.translatable("message.sable_drydock.com_outside");
            }
            // The bounds are block coordinates, and max + 1 reaches the far face of the last
            // block. With x from 0 to 15, 20 becomes 16 and -3 becomes 0.
            clamped = new Vector3d(
                Math.clamp(centerOfMass.x(), bounds.minX(), bounds.maxX() + 1.0),
                Math.clamp(centerOfMass.y(), bounds.minY(), bounds.maxY() + 1.0),
                Math.clamp(centerOfMass.z(), bounds.minZ(), bounds.maxZ() + 1.0)
            );
        }
        final MassOverride previous = MassOverrides.get(subLevel);
        // Null for both components clears the stored override.
        final MassOverride next = new MassOverride(mass, clamped);

        // Equal components mean no write and no log entry, and still report success.
        if (next.equals(previous)) {
            return null;
        }
        MassOverrides.set(subLevel, next);
        SableDrydock.LOGGER.info(
            "[sable_drydock] Sub-level {} ({}) mass {} center of mass {} by {}",
            SubLevelScale.describe(subLevel),
            subLevel.getUniqueId(),
            mass == null ? "from blocks" : format(mass),
            clamped == null ? "from blocks" : clamped.toString(NumberFormat.getNumberInstance(Locale.ROOT)),
            requestedBy
        );
        // Null also means success here.
        return null;
    }

    /** Two decimals, trailing zeros removed — "1", "0.5", "12.34". */
    public static String format(final double mass) {
        // %.2f always prints a decimal point, so only zeros after it are stripped: 12.50 gives
        // "12.5", and 100.00 gives "100." and then "100".
        String text = String.format(Locale.ROOT, "%.2f", mass);
        text = text.replaceAll("0+$", "");
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }
}
