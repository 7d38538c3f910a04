package com.mivitix.sabledrydock.mixin;

import com.mivitix.sabledrydock.mass.MassOverride;
import com.mivitix.sabledrydock.mass.MassOverrides;
import com.mivitix.sabledrydock.mass.MassService;

import dev.ryanhcode.sable.api.physics.mass.MergedMassTracker;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.util.SableMathUtils;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the Sub-Level's mass override inside MergedMassTracker right before
 * the computed mass data is uploaded.
 */
@Mixin(value = MergedMassTracker.class, remap = false)
public abstract class MergedMassTrackerOverrideMixin {
    @Shadow
    @Final
    private ServerSubLevel subLevel;

    @Shadow
    private double mass;

    @Shadow
    private double inverseMass;

    @Shadow
    @Final
    private Matrix3d inertiaTensor;

    @Shadow
    @Final
    private Matrix3d inverseInertiaTensor;

    @Shadow
    @Nullable
    private Vector3d centerOfMass;

    /**
     * Runs just before uploadData, so the data that is uploaded already carries the override.
     */
    @Inject(method = "update", at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/physics/mass/MergedMassTracker;uploadData()V"), remap = false)
    private void drydock$applyMassOverride(final float partialPhysicsTick, final CallbackInfo ci) {
        // If the center of mass or mass is invalid, skip the override.
        if (this.centerOfMass == null || !(this.mass > 0.0)) {
            return;
        }

        // Record the natural values before applying the override.
        MassOverrides.recordNatural(this.subLevel, this.mass, this.centerOfMass);

        // The natural values were recorded above before any change, so they stay the unmodified
        // ones even when an override applies.
        final MassOverride override = MassOverrides.get(this.subLevel);
        if (override.isEmpty()) {
            return;
        }

        // 1. Apply a pure uniform scaling factor to mass and inertia tensor
        if (override.mass() != null) {
            // The override is stored in scaled units, so dividing by the mass scale gives block
            // units; for example, 200 with a scale of 2 gives 100.
            final double blockMass = override.mass() / MassService.massScale(this.subLevel);
            if (blockMass > 0.0 && Double.isFinite(blockMass)) {
                // Mass is positive here because of the early return. A natural mass of 50 with a
                // target of 100 gives a scale of 2, which doubles the tensor.
                final double scale = blockMass / this.mass;
                this.inertiaTensor.scale(scale);
                this.mass = blockMass;
            }
        }

        // 2. Move the center of mass and shift the inertia tensor accordingly
        final Vector3dc targetCoM = override.centerOfMass();
        if (targetCoM != null) {
            final Vector3d deltaCoM = new Vector3d(targetCoM).sub(this.centerOfMass);
            if (deltaCoM.lengthSquared() > 0.0) {
                // The parallel-axis shift uses the already overridden mass, so step 1 must run
                // before this.
                SableMathUtils.fmaInertiaTensor(deltaCoM, this.mass, this.inertiaTensor);
            }
            this.centerOfMass.set(targetCoM);
        }

        // 3. Recompute inverse quantities
        this.inverseMass = 1.0 / this.mass;
        // Inverses are rebuilt last so they match both the scaled mass and the shifted tensor.
        this.inertiaTensor.invert(this.inverseInertiaTensor);
    }
}
