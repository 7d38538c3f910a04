// Stand-in for Minecraft's LevelLightEngine; lighting is engine work, so every block is fully lit.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
