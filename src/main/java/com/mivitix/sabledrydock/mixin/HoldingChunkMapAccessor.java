/*
 * Gives read access, through a Mixin accessor, to the private loadedHoldingChunks map of
 * SubLevelHoldingChunkMap. The map holds holding chunks keyed by long.
 */
package com.mivitix.sabledrydock.mixin;

import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the Holding Chunk Map's loaded {@link SubLevelHoldingChunk}
 * objects.
 */
@Mixin(value = SubLevelHoldingChunkMap.class, remap = false)
public interface HoldingChunkMapAccessor {
    /**
     * Mixin generates this getter to return the field's current value. Because the class is not
     * remapped, the name here must match the target field exactly.
     */
    @Accessor("loadedHoldingChunks")
    Long2ObjectMap<SubLevelHoldingChunk> sable_drydock$loadedHoldingChunks();
}
