package com.mivitix.sabledrydock.client.manager;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The manager's drawing helpers: flat boxes and unshadowed text, so every panel paints the same
 * way. The colors are passed in by the callers; {@code api.DrydockTheme} names the palette.
 */
public final class Theme {

    /** Appended to text cut short by {@link #clipped}. */
    private static final String ELLIPSIS = "...";

    private Theme() {
    }

    /** A filled box with a one-pixel border; a fill of 0 draws the border alone. */
    public static void box(GuiGraphics graphics, int x, int y, int width, int height, int fill, int border) {
        // 0 is fully transparent, so skipping it changes nothing on screen and lets a frame sit
        // over content drawn before it.
        if (fill != 0) {
            graphics.fill(x, y, x + width, y + height, fill);
        }
        graphics.renderOutline(x, y, width, height, border);
    }

    /** A fill with its four corner pixels left out, which reads as slightly rounded. */
    public static void soft(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        // Three fills that never overlap, so a translucent color stays even.
        graphics.fill(x + 1, y, x + width - 1, y + 1, color);
        graphics.fill(x, y + 1, x + width, y + height - 1, color);
        graphics.fill(x + 1, y + height - 1, x + width - 1, y + height, color);
    }

    /** Draws text without a shadow, as the whole flat theme does. */
    public static void text(GuiGraphics graphics, Font font, Component text, int x, int y, int color) {
        graphics.drawString(font, text, x, y, color, false);
    }

    /** Draws a plain string without a shadow. */
    public static void text(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        graphics.drawString(font, text, x, y, color, false);
    }

    /** Draws text cut to {@code width} pixels, ending in an ellipsis when it does not fit. */
    public static void clipped(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int color) {
        if (font.width(text) <= width) {
            text(graphics, font, text, x, y, color);
            return;
        }
        // The cut text loses its styling; the caller's color is what the theme shows anyway.
        final String plain = text.getString();
        final int room = width - font.width(ELLIPSIS);
        int end = plain.length();
        while (end > 0 && font.width(plain.substring(0, end)) > room) {
            end--;
        }
        // Too narrow for even the ellipsis: nothing is drawn rather than spilling past the width.
        if (room >= 0) {
            text(graphics, font, plain.substring(0, end) + ELLIPSIS, x, y, color);
        }
    }

    /** Draws text centred on {@code centerX}. */
    public static void centered(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color) {
        text(graphics, font, text, centerX - font.width(text) / 2, y, color);
    }

    /** The color with its alpha scaled by {@code fraction} (clamped to 0..1). */
    public static int fade(int color, float fraction) {
        final int alpha = Math.round((color >>> 24) * Math.clamp(fraction, 0.0F, 1.0F));
        return alpha << 24 | color & 0x00FFFFFF;
    }
}
