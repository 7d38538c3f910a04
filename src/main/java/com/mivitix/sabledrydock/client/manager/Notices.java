package com.mivitix.sabledrydock.client.manager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Severity-tagged notices stacked from a top edge. Self-dismissing in 4.5 s with a 400 ms fade
 * at the end, and capped at 4 at once — a repeated text gets one entry, not a pile.
 */
final class Notices {

    private static final long DURATION = 4500L;
    private static final long FADE = 400L;
    private static final int MAX = 4;

    enum Kind {
        INFO(0xFF8ED4C6),
        WARN(0xFFE8CB8E),
        ERROR(0xFFE9A3A3);

        final int color;

        Kind(int color) {
            this.color = color;
        }
    }

    private record Notice(Component text, Kind kind, long until) {}

    private final List<Notice> notices = new ArrayList<>();

    void add(Component text, Kind kind) {
        // The same text at once is one notice, not a burst: refresh the duration instead.
        notices.removeIf(notice -> notice.text().getString().equals(text.getString()));
        notices.add(new Notice(text, kind, Util.getMillis() + DURATION));
        // Insertion order means the oldest notices go first once there are more than 4.
        while (notices.size() > MAX) {
            notices.removeFirst();
        }
    }

    /** Draw the live notices. They fade in their last stretch, then vanish. */
    void render(GuiGraphics graphics, Font font, int centerX, int top, int maxWidth) {
        long now = Util.getMillis();
        // Expiry happens only here, so notices that are not rendered are not pruned.
        notices.removeIf(notice -> notice.until() < now);
        int y = top;
        for (var notice : notices) {
            // Fully opaque until the last 400 ms. With 200 ms left, alpha is 0.5.
            float alpha = Math.min(1, (notice.until() - now) / (float) FADE);
            // Text wraps at no less than 60 pixels, however narrow the space. The 16 is the
            // 8-pixel inset on each side.
            List<FormattedCharSequence> lines = font.split(notice.text(), Math.max(60, maxWidth - 16));
            int width = 0;
            for (var line : lines) {
                width = Math.max(width, font.width(line));
            }
            // 10 pixels per line plus 4 above and below; two lines make a box 28 tall.
            int boxWidth = width + 16, boxHeight = lines.size() * 10 + 8;
            int x = centerX - boxWidth / 2;
            Theme.box(graphics, x, y, boxWidth, boxHeight, Theme.fade(0xFF20242A, alpha),
                    Theme.fade(notice.kind().color, alpha * 0.8f));
            // A 2-pixel severity stripe inside the left border.
            graphics.fill(x + 1, y + 1, x + 3, y + boxHeight - 1, Theme.fade(notice.kind().color, alpha));
            int lineY = y + 5;
            for (var line : lines) {
                graphics.drawString(font, line, x + 9, lineY,
                        Theme.fade(0xFFE3E6EA, Math.max(0.1f, alpha)), false);
                lineY += 10;
            }
            y += boxHeight + 3;
        }
    }
}
