// Stand-in for the installed Sable Schematic API's blueprint event: a hook with its own section of a
// blueprint's global_extra_data, keyed by its id, written on save and read on place.
package com.photomancy.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface SableBlueprintEvent {
    ResourceLocation id();

    default void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
    }

    default void onPlaceAfterBlocks(BlueprintPlaceSession session, CompoundTag data) {
    }
}
