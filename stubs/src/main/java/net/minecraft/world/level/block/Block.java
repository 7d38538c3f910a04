// Stand-in for Minecraft's Block: a named block type with its interned states and a global state id table.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

public class Block {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    /** Every state ever interned, indexed by its global id. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    private final String name;
    private final ResourceLocation key;
    private final Properties properties;
    private final Map<SortedMap<String, String>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(String name, Properties properties) {
        this.name = name.contains(":") ? name : "minecraft:" + name;
        int colon = this.name.indexOf(':');
        this.key = ResourceLocation.fromNamespaceAndPath(this.name.substring(0, colon), this.name.substring(colon + 1));
        this.properties = properties;
        this.defaultState = stateFor(new TreeMap<>());
    }

    /** The interned state of this block with exactly these property values. */
    public synchronized BlockState stateFor(SortedMap<String, String> values) {
        BlockState state = states.get(values);
        if (state == null) {
            TreeMap<String, String> copy = new TreeMap<>(values);
            synchronized (STATE_IDS) {
                state = new BlockState(this, copy, STATE_IDS.size());
                STATE_IDS.add(state);
            }
            states.put(copy, state);
        }
        return state;
    }

    public static int getId(@Nullable BlockState state) {
        return state == null ? 0 : state.id();
    }

    public static BlockState stateById(int id) {
        BlockState air = Blocks.AIR.defaultBlockState();
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : air;
        }
    }

    /** Whether the face of {@code state} toward {@code neighbourPos} can be seen. */
    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face,
                                           BlockPos neighbourPos) {
        // Any occluding neighbour hides the face here, and only same-block see-through pairs skip
        // otherwise, where Minecraft compares the occlusion shapes of the two touching faces.
        BlockState neighbour = level.getBlockState(neighbourPos);
        if (neighbour.canOcclude()) {
            return false;
        }
        // Like glass: faces between two blocks of the same see-through kind are hidden.
        return !(neighbour.getBlock() == state.getBlock() && state.getBlock().properties.hidesSameNeighbour);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** "namespace:path". */
    public String getName() {
        return name;
    }

    public boolean isAir() {
        return properties.air;
    }

    public boolean occludes() {
        return properties.occludes;
    }

    public FluidState fluidState() {
        return properties.fluid;
    }

    public @Nullable BlockEntityType<?> blockEntityType() {
        return properties.blockEntity == null ? null : properties.blockEntity.get();
    }

    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        BlockEntityType<?> type = blockEntityType();
        return type == null ? null : type.create(pos, state);
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }

    /** How a block behaves: a few flags. */
    public static final class Properties {
        boolean air;
        boolean occludes = true;
        boolean hidesSameNeighbour;
        FluidState fluid = FluidState.EMPTY;
        @Nullable Supplier<BlockEntityType<?>> blockEntity;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            air = true;
            occludes = false;
            return this;
        }

        public Properties noOcclusion() {
            occludes = false;
            return this;
        }

        public Properties seeThrough() {
            occludes = false;
            hidesSameNeighbour = true;
            return this;
        }

        public Properties fluid(FluidState state) {
            fluid = state;
            occludes = false;
            return this;
        }

        public Properties blockEntity(Supplier<BlockEntityType<?>> type) {
            blockEntity = type;
            return this;
        }
    }
}
