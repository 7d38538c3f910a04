/*
 * Builds a preview world on top of Catnip's SchematicLevel, filled with a given block map and
 * sized to a box, and exposes it through PreviewHost so the scene code can render it.
 */
package com.mivitix.sabledrydock.client.compat;

import com.mivitix.sabledrydock.client.manager.scene.PreviewHost;

import java.util.Map;

import net.createmod.catnip.levelWrappers.SchematicLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The preview level used when Catnip's renderer is available.
 */
public final class CatnipPreviewLevel extends SchematicLevel implements PreviewHost {

    private CatnipPreviewLevel(Level original) {
        super(original);
        // Sets Catnip's render mode on every preview level before any blocks are added.
        this.renderMode = true;
    }

    public static PreviewHost create(Level original, Map<BlockPos, BlockState> blocks,
                                     int sizeX, int sizeY, int sizeZ) {
        CatnipPreviewLevel level = new CatnipPreviewLevel(original);
        level.blocks.putAll(blocks);
        // Bounds are inclusive, so a size of 16 gives a maximum coordinate of 15; a size of 0 or
        // less is clamped to 0, giving a one-block box.
        level.setBounds(new BoundingBox(0, 0, 0, Math.max(0, sizeX - 1), Math.max(0, sizeY - 1), Math.max(0, sizeZ - 1)));
        return level;
    }

    @Override
    public Level level() {
        // The wrapper is itself the level the preview draws.
        return this;
    }

    @Override
    public void addBlockEntity(BlockPos pos, BlockEntity blockEntity) {
        // Registered both for lookup and for rendering.
        blockEntity.setLevel(this);
        blockEntities.put(pos, blockEntity);
        // Adding it to both collections lets the same block entity be found by position and drawn
        // by the renderer.
        renderedBlockEntities.add(blockEntity);
    }
}
