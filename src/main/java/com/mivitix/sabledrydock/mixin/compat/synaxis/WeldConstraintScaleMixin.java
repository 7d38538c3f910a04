/*
 * Wraps two calls in WeldConstraintService and changes only the offset vectors, while the
 * service's own math still runs through the original operations. In definition, anchor A is
 * rebuilt from its stage-0 position plus an unscaled offset. In teleportBodyB, the model offset
 * handed to positionForAnchor is swapped for a scaled one. Both handlers are static, as Mixin
 * requires when the wrapped target methods are static.
 */
package com.mivitix.sabledrydock.mixin.compat.synaxis;

import com.mivitix.sabledrydock.compat.synaxis.SynaxisWeldScale;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldAxisFrame;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldConstraintService;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adjusts the weld math in {@code WeldConstraintService} for scaled bodies: the body-B offset
 * used when teleporting body B is scaled, and the anchor-A offset computed in
 * {@code definition} is unscaled, both via {@link SynaxisWeldScale}.
 */
@Mixin(value = WeldConstraintService.class, remap = false)
public abstract class WeldConstraintScaleMixin {
    /**
     * Unscales the offset between the computed anchor A and the stage-0 anchor A.
     */
    @WrapOperation(
        method = "definition",
        at = @At(
            value = "INVOKE",
            target = "Lcom/verr1/synaxis/compat/sableblueprint/weld/WeldConstraintService;targetAnchorA(Lorg/joml/Vector3dc;Lorg/joml/Quaterniondc;Lorg/joml/Quaterniondc;Lcom/verr1/synaxis/compat/sableblueprint/weld/WeldAxisFrame;Lorg/joml/Vector3dc;)Lorg/joml/Vector3d;"
        ),
        remap = false
    )
    private static Vector3d drydock$unscaleAnchorAOffset(
        final Vector3dc anchorAStage0,
        final Quaterniondc bodyAOrientation,
        final Quaterniondc targetBodyBOrientation,
        final WeldAxisFrame frame,
        final Vector3dc translationOffset,
        final Operation<Vector3d> original,
        @Local(argsOnly = true, ordinal = 0) final WeldSelectionPoint pointA
    ) {
        // The unmodified anchor computation runs first, so any rotation and translation offset the
        // service applies are kept in the result.
        final var anchorA = original.call(anchorAStage0, bodyAOrientation, targetBodyBOrientation, frame, translationOffset);
        // The offset is measured from the stage-0 anchor: anchorA (3,1,0) with stage-0 (1,1,0)
        // gives (2,0,0). The copy keeps the vector returned by the original call unmodified.
        final var modelOffset = new Vector3d(anchorA).sub(anchorAStage0);
        // ordinal 0 binds the first WeldSelectionPoint parameter of definition as point A. The
        // unscaled offset is then added back onto the stage-0 anchor, so an offset returned as
        // (2,0,0) rebuilds (3,1,0).
        return SynaxisWeldScale.unscaledOffset(pointA, modelOffset).add(anchorAStage0);
    }

    @WrapOperation(
        method = "teleportBodyB",
        at = @At(
            value = "INVOKE",
            target = "Lcom/verr1/synaxis/compat/sableblueprint/weld/WeldConstraintService;positionForAnchor(Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;Lorg/joml/Quaterniondc;)Lorg/joml/Vector3d;"
        ),
        remap = false
    )
    private static Vector3d drydock$scaleBodyBOffset(
        final Vector3dc anchorWorld,
        final Vector3dc pointOffsetModel,
        final Quaterniondc orientation,
        final Operation<Vector3d> original,
        @Local(argsOnly = true) final ServerLevel level,
        @Local(argsOnly = true) final WeldSelectionPoint pointB
    ) {
        // Only the model offset is swapped; the world anchor and orientation pass through
        // unchanged.
        return original.call(anchorWorld, SynaxisWeldScale.scaledOffset(level, pointB, pointOffsetModel), orientation);
    }
}
