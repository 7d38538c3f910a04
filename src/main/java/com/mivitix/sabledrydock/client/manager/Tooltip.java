package com.mivitix.sabledrydock.client.manager;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** On-demand tooltip lines, each box sized to its own text. */
public final class Tooltip {

    private static final int WIDTH = 200;
    @Nullable private Component text;

    /** Offers the next frame's tooltip; the last non-empty line offered is kept. */
    public void show(@Nullable Component component) {
        // Null or blank offers are ignored, so they cannot wipe a line offered earlier in the same
        // frame.
        if (component != null && !component.getString().isEmpty())
            text = component;
    }

    /** Drops any pending line. */
    public void clear() {
        text = null;
    }

    /** Draws the pending line at the pointer, clamped to the screen, then clears it. */
    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        Component shown = text;
        // Clearing before drawing means a line lasts only for the frame it was offered in.
        text = null;
        if (shown == null)
            return;

        List<FormattedCharSequence> lines = font.split(shown, WIDTH);
        int width = 0;
        for (FormattedCharSequence line : lines)
            width = Math.max(width, font.width(line));
        width += 8;
        // Each line takes ten pixels, plus five for the border, so two lines make a box 25 high.
        int height = lines.size() * 10 + 5;

        int x = mouseX + 10;
        int y = mouseY + 4;
        // Past the right edge, the box flips to the pointer's left side, but never closer than 2
        // pixels to the screen edge.
        if (x + width > screenWidth - 2)
            x = Math.max(2, mouseX - 6 - width);
        if (y + height > screenHeight - 2)
            y = Math.max(2, screenHeight - 2 - height);

        graphics.pose().pushPose();
        // Raising it to z 500 draws it over the widgets rendered before it.
        graphics.pose().translate(0.0F, 0.0F, 500.0F);
        Theme.box(graphics, x, y, width, height, 0xFF181B20, 0xFF3B414B);
        int lineY = y + 3;
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, x + 4, lineY, 0xFFE3E6EA, false);
            lineY += 10;
        }
        graphics.pose().popPose();
    }
}
