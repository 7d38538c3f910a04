/*
 * Gives each SubLevelContainer a clip index slot, read and written through the Holder methods. It
 * invalidates that index around every allocateSubLevel and removeSubLevel call, so no index cached
 * before or during a membership change outlives it.
 */
package com.mivitix.sabledrydock.mixin;

import com.mivitix.sabledrydock.collision.SubLevelClipIndex;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Membership events: a level's Sub-Level set changes → its clip index is discarded, so the next
 * clip query rebuilds from the new set.
 */
@Mixin(value = SubLevelContainer.class, remap = false)
public abstract class SubLevelContainerClipIndexMixin implements SubLevelClipIndex.Holder {
    /**
     * Volatile, so an index stored by one thread is seen by readers on others without locking; it
     * stays null until drydock$setClipIndex stores one.
     */
    @Unique
    private volatile SubLevelClipIndex drydock$clipIndex;

    /**
     * Returns whatever was last stored, which may be null.
     */
    @Override
    public SubLevelClipIndex drydock$clipIndex() {
        return this.drydock$clipIndex;
    }

    /**
     * A plain volatile write, with no check against the value already held.
     */
    @Override
    public void drydock$setClipIndex(final SubLevelClipIndex index) {
        this.drydock$clipIndex = index;
    }

    /**
     * Invalidating at HEAD drops an index built from the old set, and again at RETURN drops any
     * index stored while the allocation ran. The handler ignores cir, since at HEAD no return
     * value exists yet.
     */
    @Inject(method = "allocateSubLevel(Ljava/util/UUID;IILdev/ryanhcode/sable/companion/math/Pose3d;)Ldev/ryanhcode/sable/sublevel/SubLevel;",
            at = {@At("HEAD"), @At("RETURN")}, remap = false)
    private void drydock$membershipChangedOnAllocate(final CallbackInfoReturnable<SubLevel> cir) {
        SubLevelClipIndex.invalidate(((SubLevelContainer) (Object) this).getLevel());
    }

    /**
     * Same HEAD-and-RETURN pairing as allocation; removeSubLevel returns void, so the handler
     * takes a plain CallbackInfo.
     */
    @Inject(method = "removeSubLevel(IILdev/ryanhcode/sable/sublevel/storage/SubLevelRemovalReason;)V",
            at = {@At("HEAD"), @At("RETURN")}, remap = false)
    private void drydock$membershipChangedOnRemove(final CallbackInfo ci) {
        SubLevelClipIndex.invalidate(((SubLevelContainer) (Object) this).getLevel());
    }
}
