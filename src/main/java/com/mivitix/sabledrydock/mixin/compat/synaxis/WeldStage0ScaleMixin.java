/*
 * Intercepts the call to WeldStage0Alignment.computeTargetPose inside prepareWeldStage0. Before
 * the original computation runs, body B's model anchor is passed through
 * SynaxisWeldScale.scaledPoint. That call takes the level, the second WeldSelectionPoint argument
 * of prepareWeldStage0 and body B's model center of mass. The original computation still produces
 * the TargetPose, so nothing is bypassed.
 */
package com.mivitix.sabledrydock.mixin.compat.synaxis;

import com.mivitix.sabledrydock.compat.synaxis.SynaxisWeldScale;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldSelectionPoint;
import com.verr1.synaxis.compat.sableblueprint.weld.WeldStage0Alignment;
import com.verr1.synaxis.foundation.gizmo.server.EngageGizmoServerSessions;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes the weld stage-0 target pose computation use the scaled anchor B point.
 */
@Mixin(value = EngageGizmoServerSessions.class, remap = false)
public abstract class WeldStage0ScaleMixin {
    /**
     * Replaces body B's model anchor with its scaled counterpart before computing the target pose.
     */
    @WrapOperation(
        method = "prepareWeldStage0",
        at = @At(
            value = "INVOKE",
            target = "Lcom/verr1/synaxis/compat/sableblueprint/weld/WeldStage0Alignment;computeTargetPose(Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;Lorg/joml/Quaterniondc;Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;Lorg/joml/Quaterniondc;Lorg/joml/Vector3dc;)Lcom/verr1/synaxis/compat/sableblueprint/weld/WeldStage0Alignment$TargetPose;"
        ),
        remap = false
    )
    private static WeldStage0Alignment.TargetPose drydock$scaleBodyBPoint(
        final Vector3dc anchorAWorld,
        final Vector3dc normalAModel,
        final Quaterniondc bodyAOrientation,
        final Vector3dc anchorBModel,
        final Vector3dc normalBModel,
        final Vector3dc bodyBPositionWorld,
        final Quaterniondc bodyBOrientation,
        final Vector3dc bodyBCenterOfMassModel,
        final Operation<WeldStage0Alignment.TargetPose> original,
        @Local(argsOnly = true) final ServerLevel level,
        @Local(argsOnly = true, ordinal = 1) final WeldSelectionPoint pointB
    ) {
        // ordinal 1 selects the second WeldSelectionPoint parameter as point B. The center of mass
        // given here is the same value forwarded unchanged to computeTargetPose below, so both
        // calls see one body-B model frame.
        final Vector3dc scaledAnchorB = SynaxisWeldScale.scaledPoint(
            level,
            pointB,
            bodyBCenterOfMassModel,
            anchorBModel
        );
        // The arguments must follow computeTargetPose's descriptor order. Only the fourth slot
        // differs from what prepareWeldStage0 passed, so the normals, orientations and body B's
        // world position stay as the caller computed them.
        return original.call(
            anchorAWorld,
            normalAModel,
            bodyAOrientation,
            scaledAnchorB,
            normalBModel,
            bodyBPositionWorld,
            bodyBOrientation,
            bodyBCenterOfMassModel
        );
    }
}
