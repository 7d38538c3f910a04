/*
 * A request to highlight one block of a sub-level in a colour, with an opacity.
 */
package com.mivitix.sabledrydock.api;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public record BlockHighlight(UUID subLevel, BlockPos pos, int argb, float opacity) {

    public BlockHighlight {
        Objects.requireNonNull(subLevel, "subLevel");
        pos = pos.immutable();
        // NaN becomes fully opaque and other values are clamped to 0..1, so 1.7 becomes 1.
        opacity = Float.isNaN(opacity) ? 1.0F : Math.clamp(opacity, 0.0F, 1.0F);
    }

    public BlockHighlight(UUID subLevel, BlockPos pos, int argb) {
        this(subLevel, pos, argb, 1.0F);
    }
}
