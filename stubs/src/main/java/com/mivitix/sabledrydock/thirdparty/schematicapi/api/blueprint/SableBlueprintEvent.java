// Stand-in for the Sable Schematic API's blueprint event (bundled copy): a hook that keeps its own
// section of a blueprint's global_extra_data, keyed by its id, written on save and read on place.
package com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface SableBlueprintEvent {
    ResourceLocation id();

    /** After the blocks of every saved sub-level are in the blueprint; {@code data} is this event's section. */
    default void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
    }

    /** After the blocks of every placed sub-level are in the level; {@code data} is this event's section. */
    default void onPlaceAfterBlocks(BlueprintPlaceSession session, CompoundTag data) {
    }
}
