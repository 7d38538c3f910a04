// Stand-in for Catnip's SchematicLevel: a level wrapper holding its own blocks and block entities (for
// previews and schematics), reading nothing from the wrapped level but its identity and registries.
package net.createmod.catnip.levelWrappers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

public class SchematicLevel extends Level {
    protected final Level world;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<BlockEntity> renderedBlockEntities = new ArrayList<>();
    /** Set while the level only serves a renderer. */
    public boolean renderMode;
    protected BoundingBox bounds = new BoundingBox(BlockPos.ZERO);

    public SchematicLevel(Level original) {
        super(original.dimension(), original.isClientSide());
        this.world = original;
    }

    public void setBounds(BoundingBox bounds) {
        this.bounds = bounds;
    }

    @Override
    public HolderLookup.Provider registryAccess() {
        return world.registryAccess();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        if (state.isAir()) {
            blocks.remove(key);
            removeBlockEntity(key);
        } else {
            blocks.put(key, state);
            bounds = bounds.encapsulate(key);
        }
        return true;
    }

    /**
     * Only a block entity already stored at pos is returned here, while Catnip's SchematicLevel
     * also creates a missing one from the block state at pos when that block has a block entity.
     */
    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        blockEntity.setLevel(this);
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null) renderedBlockEntities.remove(old);
        renderedBlockEntities.add(blockEntity);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) renderedBlockEntities.remove(removed);
    }
}
