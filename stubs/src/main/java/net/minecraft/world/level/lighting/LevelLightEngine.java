// Stand-in for Minecraft's LevelLightEngine; lighting is engine work, so every block is fully lit.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public static final int MAX_LEVEL = 15;

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(0, MAX_LEVEL - skyDarken);
    }
}
