// Stand-in for Minecraft's FluidState: the fluid a block state holds (none, or a source of water).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState("minecraft:empty", 0);
    public static final FluidState WATER = new FluidState("minecraft:water", 8);

    private final String fluid;
    private final int amount;

    private FluidState(String fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return amount == 0;
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
