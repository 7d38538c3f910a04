/*
 * Draws a 14×14 icon tinted by an ARGB colour. The two factories set the shader colour from the
 * tint, draw a texture or sprite at that size, and reset the colour to white.
 */
package com.mivitix.sabledrydock.api;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface DrydockIcon {

    int SIZE = 14;

    void draw(GuiGraphics graphics, int x, int y, int argb);

    /**
     * The whole texture, from its top-left corner at u/v 0, is scaled into SIZE×SIZE whatever its
     * real dimensions.
     */
    static DrydockIcon texture(ResourceLocation texture, int textureWidth, int textureHeight) {
        Objects.requireNonNull(texture, "texture");
        return (graphics, x, y, argb) -> {
            tint(graphics, argb);
            graphics.blit(texture, x, y, SIZE, SIZE, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
            // Resets the colour so that later GUI draws are not tinted.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        };
    }

    static DrydockIcon sprite(ResourceLocation sprite) {
        Objects.requireNonNull(sprite, "sprite");
        return (graphics, x, y, argb) -> {
            tint(graphics, argb);
            graphics.blitSprite(sprite, x, y, SIZE, SIZE);
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        };
    }

    private static void tint(GuiGraphics graphics, int argb) {
        RenderSystem.enableBlend();
        // Example: 0x80FF0000 gives red 1, green 0, blue 0 and alpha 128/255 ≈ 0.5; alpha uses >>>
        // so a set top bit does not make it negative.
        graphics.setColor((argb >> 16 & 0xFF) / 255.0F, (argb >> 8 & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F,
                (argb >>> 24) / 255.0F);
    }
}
