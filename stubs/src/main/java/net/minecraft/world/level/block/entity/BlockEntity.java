// Stand-in for Minecraft's BlockEntity: data attached to one block, saved to and loaded from NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected @Nullable Level level;
    private boolean removed;
    /** Whatever the saved data held beyond the metadata; kept so a load-save round trip keeps it. */
    private CompoundTag data = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    /** A block entity rebuilt from its saved tag (with "id"), or null when the type is unknown. */
    public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag,
                                                   HolderLookup.Provider registries) {
        BlockEntityType<?> type = BlockEntityType.byId(tag.getString("id"));
        if (type == null) {
            return null;
        }
        BlockEntity blockEntity = type.create(pos, state);
        blockEntity.loadWithComponents(tag, registries);
        return blockEntity;
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /**
     * The stub's default keeps every key but the metadata and saves it back, where Minecraft's
     * base block entity reads nothing here and leaves loading to subclasses.
     */
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        copy.remove("x");
        copy.remove("y");
        copy.remove("z");
        data = copy;
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.merge(data.copy());
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", type.id());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public @Nullable Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Does nothing here, where Minecraft marks the chunk as needing saving and updates comparator
     * output.
     */
    public void setChanged() {
    }

    public void setRemoved() {
        removed = true;
    }

    public void clearRemoved() {
        removed = false;
    }

    /** NeoForge's per-block-entity model data; plain block entities have none. */
    public ModelData getModelData() {
        return ModelData.EMPTY;
    }
}
