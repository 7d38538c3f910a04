// Stand-in for Minecraft's Blocks: a small registry of plain blocks, looked up by name.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

public final class Blocks {
    private static final Map<String, Block> BY_NAME = new LinkedHashMap<>();

    public static final Block AIR = register("air", Block.Properties.of().air());
    public static final Block STONE = register("stone", Block.Properties.of());
    public static final Block DIRT = register("dirt", Block.Properties.of());
    public static final Block GRASS_BLOCK = register("grass_block", Block.Properties.of());
    public static final Block COBBLESTONE = register("cobblestone", Block.Properties.of());
    public static final Block OAK_PLANKS = register("oak_planks", Block.Properties.of());
    public static final Block OAK_LOG = register("oak_log", Block.Properties.of());
    public static final Block IRON_BLOCK = register("iron_block", Block.Properties.of());
    public static final Block GOLD_BLOCK = register("gold_block", Block.Properties.of());
    public static final Block WHITE_WOOL = register("white_wool", Block.Properties.of());
    public static final Block GLASS = register("glass", Block.Properties.of().seeThrough());
    /**
     * Water is a plain block with a fluid flag and no level property, and the chest has no facing
     * or other properties, unlike Minecraft's blocks.
     */
    public static final Block WATER = register("water", Block.Properties.of().fluid(FluidState.WATER));
    public static final Block CHEST = register("chest",
            Block.Properties.of().noOcclusion().blockEntity(() -> BlockEntityType.CHEST));

    private Blocks() {
    }

    /** Registers a block under "minecraft:name" (or the given "namespace:path"). */
    public static synchronized Block register(String name, Block.Properties properties) {
        Block block = new Block(name, properties);
        if (BY_NAME.putIfAbsent(block.getName(), block) != null) {
            throw new IllegalStateException("Duplicate block " + block.getName());
        }
        return block;
    }

    /** The block named "namespace:path" (a bare path means minecraft), or null when unknown. */
    public static synchronized @Nullable Block byName(String name) {
        return BY_NAME.get(name.contains(":") ? name : "minecraft:" + name);
    }
}
