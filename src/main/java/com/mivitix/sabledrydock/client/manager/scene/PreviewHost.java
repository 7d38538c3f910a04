package com.mivitix.sabledrydock.client.manager.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A level that hosts the block entities of a preview.
 */
public interface PreviewHost {

    /**
     * The hosting level.
     */
    Level level();

    /**
     * Adds a loaded block entity at its local block pos.
     */
    void addBlockEntity(BlockPos pos, BlockEntity blockEntity);
}
