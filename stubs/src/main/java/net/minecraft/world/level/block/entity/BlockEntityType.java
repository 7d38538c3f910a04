// Stand-in for Minecraft's BlockEntityType: a named factory of block entities, looked up by id.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockEntityType<T extends BlockEntity> {
    private static final Map<String, BlockEntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final BlockEntityType<BlockEntity> CHEST =
            register("minecraft:chest", (pos, state) -> new BlockEntity(BlockEntityType.CHEST, pos, state));

    private final String id;
    private final BlockEntitySupplier<T> factory;

    private BlockEntityType(String id, BlockEntitySupplier<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public static synchronized <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntitySupplier<T> factory) {
        BlockEntityType<T> type = new BlockEntityType<>(id, factory);
        // A repeated id silently replaces the earlier type here, where Minecraft's registry
        // rejects a duplicate key.
        BY_ID.put(id, type);
        return type;
    }

    public static synchronized @Nullable BlockEntityType<?> byId(String id) {
        return BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
    }

    public String id() {
        return id;
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    @Override
    public String toString() {
        return id;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
