// Stand-in for Minecraft's BakedQuad: four corner positions (block space), a face, and a tint index.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public class BakedQuad {

    private final float[] positions;
    private final int tintIndex;
    private final @Nullable Direction direction;
    private final boolean shade;

    /** positions: x, y, z of each corner, in order. */
    public BakedQuad(float[] positions, int tintIndex, @Nullable Direction direction, boolean shade) {
        this.positions = positions.clone();
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.shade = shade;
    }

    public float[] positions() {
        return positions.clone();
    }

    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }
}
