/*
 * Draws a one-line banner centred on a given x and hides it once it is left-clicked, storing that
 * choice through ClientPrefs under KEY. The hidden flag is static and read lazily on first use, so
 * every instance shares it and all of them collapse to zero height after one click. render stores
 * the box position and width, and contains and mouseClicked test against them, so a click can only
 * hit the banner after it has been rendered once.
 */
package com.mivitix.sabledrydock.client.manager;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A dismissible feedback banner. Clicking it hides it for good; that choice is remembered in the
 *  client prefs. */
final class FeedbackBanner {

    private static final String KEY = "feedbackBannerHidden";
    private static final int HEIGHT = 16;
    /**
     * Null until first read from ClientPrefs; after that it holds the current state for all
     * banners.
     */
    private static Boolean hidden;

    private int x;
    private int y;
    private int width;

    int height() {
        // 16 pixels of box plus a 3-pixel gap below it, or 0 when hidden so the layout gives the
        // space back.
        return isHidden() ? 0 : HEIGHT + 3;
    }

    void render(GuiGraphics graphics, Font font, int centerX, int top, int maxWidth, boolean hovered) {
        if (isHidden()) {
            return;
        }
        Component text = Component.translatable("gui.sable_drydock.manager.feedback");
        Component hint = Component.translatable("gui.sable_drydock.manager.feedback.hint");
        // Drop the hint when it does not fit beside the text.
        int textWidth = font.width(text);
        int hintWidth = font.width(hint);
        // Text, a 10-pixel gap, the hint, then 16 pixels of padding: text 100 and hint 60 give
        // 186, so with maxWidth 180 the hint is dropped and the width becomes min(116, 180) = 116.
        int wanted = textWidth + 10 + hintWidth + 16;
        boolean showHint = wanted <= maxWidth;
        // The cap is maxWidth, but never below 60, so a very narrow area still gets a 60-pixel
        // banner.
        width = Math.min(showHint ? wanted : textWidth + 16, Math.max(60, maxWidth));
        x = centerX - width / 2;
        y = top;
        Theme.box(graphics, x, y, width, HEIGHT, hovered ? 0xFF282D34 : 0xFF203A36, 0xFF3B414B);
        graphics.fill(x + 1, y + 1, x + 3, y + HEIGHT - 1, 0xFF8ED4C6);
        Theme.clipped(graphics, font, text, x + 9, y + 4, width - 14, 0xFFE3E6EA);
        if (showHint) {
            Theme.text(graphics, font, hint, x + 9 + textWidth + 10, y + 4, 0xFF636A74);
        }
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (isHidden() || button != 0 || !contains(mouseX, mouseY)) {
            return false;
        }
        // Set in memory first so the banner vanishes this frame, then persisted.
        hidden = true;
        save();
        return true;
    }

    boolean contains(double mouseX, double mouseY) {
        return !isHidden() && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + HEIGHT;
    }

    private static boolean isHidden() {
        if (hidden == null) {
            hidden = ClientPrefs.flag(KEY);
        }
        return hidden;
    }

    private static void save() {
        ClientPrefs.setFlag(KEY, true);
    }
}
