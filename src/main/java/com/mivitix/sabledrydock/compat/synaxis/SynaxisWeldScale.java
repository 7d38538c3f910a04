package com.mivitix.sabledrydock.compat.synaxis;

import com.mivitix.sabledrydock.manage.SubLevelManager;
import com.mivitix.sabledrydock.pocket.scale.ScaleState;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The scale terms Synaxis's weld maths lacks (see the mixins in {@code mixin.compat.synaxis}).
 * Synaxis works in plot (model) units as if every body had scale 1; a body shown at scale s
 * covers s plot units per world unit, per axis, so offsets are multiplied or divided by its
 * displayed scale. A body that cannot be found is treated as unscaled.
 */
public final class SynaxisWeldScale {

    private SynaxisWeldScale() {
    }

    /**
     * A model offset of the point's body that Synaxis measured in world lengths, brought back to
     * plot units: divided by the body's scale.
     */
    public static Vector3d unscaledOffset(WeldSelectionPoint point, Vector3d offset) {
        return new Vector3d(offset).div(scaleOf(find(point)));
    }

    /** A plot-unit offset of the point's body stretched to world lengths: times the body's scale. */
    public static Vector3d scaledOffset(ServerLevel level, WeldSelectionPoint point, Vector3dc offset) {
        return new Vector3d(offset).mul(scaleOf(SubLevelManager.byId(level, point.subLevelId())));
    }

    /**
     * Where {@code anchor} would sit if the body's plot were scaled about its centre of mass
     * {@code com}: the point Synaxis must aim at for a scaled body.
     */
    public static Vector3dc scaledPoint(ServerLevel level, WeldSelectionPoint point, Vector3dc com, Vector3dc anchor) {
        return new Vector3d(anchor).sub(com).mul(scaleOf(SubLevelManager.byId(level, point.subLevelId()))).add(com);
    }

    private static Vector3d scaleOf(@Nullable SubLevel subLevel) {
        return subLevel == null ? new Vector3d(1.0) : ScaleState.getScaleVector(subLevel);
    }

    /** The point's server sub-level in whichever level holds it: this call site has no level. */
    private static @Nullable ServerSubLevel find(WeldSelectionPoint point) {
        for (final SubLevelContainer container : SubLevelContainer.all()) {
            if (container.getSubLevel(point.subLevelId()) instanceof final ServerSubLevel subLevel
                    && !subLevel.isRemoved()) {
                return subLevel;
            }
        }
        return null;
    }
}
