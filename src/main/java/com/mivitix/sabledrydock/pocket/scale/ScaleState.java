package com.mivitix.sabledrydock.pocket.scale;

import com.mivitix.sabledrydock.scale.Aspects;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Where a sub-level's scale lives.
 *
 * <p>The target is stored in the sub-level's user data as
 * {@code pocket_scale {requested, target_aspect {x, y, z}}}, so it is saved with the sub-level
 * and can be read back for sub-levels on disk (manage/UnloadedSubLevels). The displayed scale is
 * the pose's {@code scale()}, which {@link ScaleController} moves towards the target.
 */
public final class ScaleState {
    /** The user data key the target is stored under (read from disk by manage/UnloadedSubLevels). */
    private static final String USER_DATA_KEY = "pocket_scale";

    /**
     * Live targets of the sub-levels whose displayed scale is still moving, by id. Commands and
     * the network read it while the tick writes it, hence the concurrent map.
     */
    private static final Map<UUID, ServerState> LIVE = new ConcurrentHashMap<>();

    private ScaleState() {
    }

    /**
     * A target: the overall size and the aspect (volume 1) that together give the per-axis scale.
     *
     * @param requestedScale the overall size, the cube root of the per-axis volume
     * @param targetAspect the per-axis shape with its volume removed
     */
    public record ServerState(double requestedScale, Vector3dc targetAspect) {
    }

    /** True while the sub-level's displayed scale is still moving towards a target set this session. */
    public static boolean hasServerState(final UUID subLevel) {
        return LIVE.containsKey(subLevel);
    }

    /** The target being moved to, or the stored one once the scale has landed. */
    public static ServerState serverState(final ServerSubLevel subLevel) {
        final ServerState live = LIVE.get(subLevel.getUniqueId());
        return live != null ? live : stored(subLevel);
    }

    /** The stored overall scale: 1 for a sub-level that was never resized. */
    public static double getServerScale(final ServerSubLevel subLevel) {
        return Aspects.overall(getServerScaleVector(subLevel));
    }

    /** The stored per-axis scale: 1 on every axis for a sub-level that was never resized. */
    public static Vector3d getServerScaleVector(final ServerSubLevel subLevel) {
        final ServerState state = stored(subLevel);
        return Aspects.perAxis(state.requestedScale(), state.targetAspect());
    }

    /** The displayed overall scale of a sub-level, on either side. */
    public static double getScale(final SubLevel subLevel) {
        return Aspects.overall(getScaleVector(subLevel));
    }

    /** The displayed per-axis scale of a sub-level, on either side: a copy of its pose's scale. */
    public static Vector3d getScaleVector(final SubLevel subLevel) {
        final Vector3dc scale = subLevel.logicalPose().scale();
        // A pose that never got a usable scale shows at its natural size.
        return Aspects.isValid(scale) ? new Vector3d(scale) : new Vector3d(Aspects.UNIT);
    }

    /** True when the target or the displayed scale differs from 1 on any axis. */
    public static boolean isScaled(final ServerSubLevel subLevel) {
        final ServerState target = serverState(subLevel);
        return !Aspects.same(Aspects.perAxis(target.requestedScale(), target.targetAspect()), Aspects.UNIT)
                || !Aspects.same(getScaleVector(subLevel), Aspects.UNIT);
    }

    /**
     * Stores a new target in the user data. A live target also goes into the session map until
     * {@link #settle} drops it, so readers see the request while the displayed scale moves.
     */
    static void setTarget(final ServerSubLevel subLevel, final double requested, final Vector3dc aspect, final boolean live) {
        final ServerState state = new ServerState(requested, new Vector3d(aspect));
        if (live) {
            LIVE.put(subLevel.getUniqueId(), state);
        } else {
            LIVE.remove(subLevel.getUniqueId());
        }
        final CompoundTag userData = subLevel.getUserDataTag();
        final CompoundTag holder = userData != null ? userData : new CompoundTag();
        // A unit target is removed rather than written, so a sub-level back at its natural size
        // carries nothing, as if it had never been resized.
        if (Aspects.same(Aspects.perAxis(requested, aspect), Aspects.UNIT)) {
            if (!holder.contains(USER_DATA_KEY)) {
                return;
            }
            holder.remove(USER_DATA_KEY);
        } else {
            final CompoundTag targetAspect = new CompoundTag();
            targetAspect.putDouble("x", aspect.x());
            targetAspect.putDouble("y", aspect.y());
            targetAspect.putDouble("z", aspect.z());
            final CompoundTag pocket = new CompoundTag();
            pocket.putDouble("requested", requested);
            pocket.put("target_aspect", targetAspect);
            holder.put(USER_DATA_KEY, pocket);
        }
        // Written back in every case, so a holder made here (no user data yet) is kept.
        subLevel.setUserDataTag(holder);
    }

    /** The displayed scale has landed: readers fall back to the stored target. */
    static void settle(final UUID subLevel) {
        LIVE.remove(subLevel);
    }

    /** The target read from the user data, the same way manage/UnloadedSubLevels reads it from disk. */
    private static ServerState stored(final ServerSubLevel subLevel) {
        final CompoundTag userData = subLevel.getUserDataTag();
        if (userData == null || !userData.contains(USER_DATA_KEY, Tag.TAG_COMPOUND)) {
            return new ServerState(1.0, Aspects.UNIT);
        }
        final CompoundTag pocket = userData.getCompound(USER_DATA_KEY);
        final double requested = pocket.contains("requested") ? pocket.getDouble("requested") : 1.0;
        final CompoundTag aspect = pocket.getCompound("target_aspect");
        final Vector3d shape = aspect.contains("x")
                ? new Vector3d(aspect.getDouble("x"), aspect.getDouble("y"), aspect.getDouble("z"))
                : new Vector3d(Aspects.UNIT);
        // Junk values fall back to the natural size, as on the unloaded list.
        if (!(requested > 0.0) || !Double.isFinite(requested) || !Aspects.isValid(shape)) {
            return new ServerState(1.0, Aspects.UNIT);
        }
        return new ServerState(requested, shape);
    }
}
