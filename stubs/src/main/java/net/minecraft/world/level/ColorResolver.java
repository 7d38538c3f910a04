// Stand-in for Minecraft's ColorResolver: the tint of a biome-coloured block at a horizontal position.
package net.minecraft.world.level;

@FunctionalInterface
public interface ColorResolver {
    int getColor(double x, double z);
}
