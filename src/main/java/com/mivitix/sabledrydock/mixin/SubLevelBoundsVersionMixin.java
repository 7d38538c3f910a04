/*
 * Adds SubLevelClipIndex.Tracked to SubLevel and hooks the end of updateBoundingBox, so every
 * bounds update discards the owning level's clip index.
 */
package com.mivitix.sabledrydock.mixin;

import com.mivitix.sabledrydock.collision.SubLevelClipIndex;

import dev.ryanhcode.sable.sublevel.SubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every Sub-Level bounds recompute invalidates the clip index of the Sub-Level's level.
 */
@Mixin(value = SubLevel.class, remap = false)
public abstract class SubLevelBoundsVersionMixin implements SubLevelClipIndex.Tracked {
    /**
     * Injecting at RETURN fires after the new box is in place and covers every return path of
     * updateBoundingBox.
     */
    @Inject(method = "updateBoundingBox()V", at = @At("RETURN"), remap = false)
    private void drydock$boundsChanged(final CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a SubLevel at compile
        // time; at runtime this is the SubLevel instance.
        SubLevelClipIndex.invalidate(((SubLevel) (Object) this).getLevel());
    }
}
