// Stand-in for Minecraft's BlockState: an interned (block, property values) pair, saved to NBT by name.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final SortedMap<String, String> values;
    private final int id;

    /** Made only by {@link Block#stateFor}, which interns states so they compare by identity. */
    public BlockState(Block block, SortedMap<String, String> values, int id) {
        this.block = block;
        this.values = Collections.unmodifiableSortedMap(values);
        this.id = id;
    }

    public Block getBlock() {
        return block;
    }

    public int id() {
        return id;
    }

    public boolean isAir() {
        return block.isAir();
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean hasBlockEntity() {
        return block.blockEntityType() != null;
    }

    public boolean canOcclude() {
        return block.occludes();
    }

    public FluidState getFluidState() {
        return block.fluidState();
    }

    public RenderShape getRenderShape() {
        return block.isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** A position hash, so a model's random variant is stable per position. */
    public long getSeed(BlockPos pos) {
        long h = pos.getX() * 3129871L ^ pos.getZ() * 116129781L ^ pos.getY();
        h = h * h * 42317861L + h * 11L;
        return h >> 16;
    }

    /** The state of the same block with one property changed (added if new). */
    public BlockState setValue(String property, String value) {
        TreeMap<String, String> changed = new TreeMap<>(values);
        changed.put(property, value);
        return block.stateFor(changed);
    }

    /** {Name: "ns:path", Properties: {key: value...}}, the saved form of a state. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", block.getName());
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            values.forEach(props::putString);
            tag.put("Properties", props);
        }
        return tag;
    }

    /** Reads {@link #save()}'s form; an unknown block reads as air. */
    public static BlockState read(CompoundTag tag) {
        Block block = Blocks.byName(tag.getString("Name"));
        if (block == null) {
            return Blocks.AIR.defaultBlockState();
        }
        TreeMap<String, String> values = new TreeMap<>();
        CompoundTag props = tag.getCompound("Properties");
        for (String key : props.getAllKeys()) {
            values.put(key, props.getString(key));
        }
        return block.stateFor(values);
    }

    /** The state turned by quarter turns: horizontal "facing" values move round, "axis" x and z swap. */
    public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) {
        java.util.List<String> round = java.util.List.of("north", "east", "south", "west");
        BlockState turned = this;
        String facing = values.get("facing");
        if (facing != null && round.contains(facing)) {
            turned = turned.setValue("facing", round.get((round.indexOf(facing) + rotation.ordinal()) % 4));
        }
        String axis = values.get("axis");
        if (axis != null && rotation.ordinal() % 2 == 1 && !axis.equals("y")) {
            turned = turned.setValue("axis", axis.equals("x") ? "z" : "x");
        }
        return turned;
    }

    @Override
    public String toString() {
        return "Block{" + block.getName() + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
