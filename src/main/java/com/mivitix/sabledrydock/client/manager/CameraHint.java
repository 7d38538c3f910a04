package com.mivitix.sabledrydock.client.manager;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The fly-camera cheat sheet drawn in the view area's bottom-right corner, including its dismissal logic.
 *
 * <p>Dismissal is twofold: a "don't show" check persists across launches via {@link ClientPrefs}, while
 * a plain click on the hint only hides it for the session. Each launch otherwise shows it once more.
 */
final class CameraHint {

    private static final String KEY = "cameraHintHidden";
    private static final String PREFIX = "gui.sable_drydock.manager.camera_hint.";
    private static final List<String> LINES = List.of(
        "orbit", "pan", "zoom", "fly", "up_down", "faster", "look", "speed", "projections");

    private static final int PADDING = 6, LINE = 11, BOX = 8;

    /** Persisted choice, cached. Nullable until the first query reads {@link ClientPrefs}. */
    private static Boolean hidden;
    /** Per-session dismissal; clears on restart so the hint shows again on launch. */
    private static boolean dismissed;

    private int x, y, width, height;
    /** Top of the "don't show" checkbox row; spans the full width, so hit-tested directly. */
    private int checkY;

    /** Draws the hint anchored to the bottom-right of the given content rectangle, if it fits there. */
    void render(GuiGraphics g, Font font, int right, int bottom, int contentWidth, int contentHeight,
        int mouseX, int mouseY) {
        // Reset first so that contains() sees width 0 and rejects clicks whenever the hint is
        // hidden or too big to fit, instead of reusing last frame's bounds.
        width = 0;
        if (isHidden()) return;

        int keyWidth = 0, actionWidth = 0;
        for (String line : LINES) {
            keyWidth = Math.max(keyWidth, font.width(Component.translatable(PREFIX + line + ".key")));
            actionWidth = Math.max(actionWidth, font.width(Component.translatable(PREFIX + line)));
        }
        Component dontShow = Component.translatable(PREFIX + "dont_show");
        int contentLineWidth = keyWidth + 10 + actionWidth;
        int hintWidth = Math.max(contentLineWidth, BOX + 5 + font.width(dontShow)) + PADDING * 2;
        // Padding, title row plus a 2px gap, one row per line, a 4px gap, the checkbox row,
        // padding less 2; with nine lines that is 6+11+2+99+4+11+6-2 = 137.
        int hintHeight = PADDING + LINE + 2 + LINES.size() * LINE + 4 + LINE + PADDING - 2;
        // When the hint does not fit, width stays 0, so it is neither drawn nor clickable this
        // frame.
        if (hintWidth > contentWidth || hintHeight > contentHeight) return;

        width = hintWidth;
        height = hintHeight;
        x = right - width;
        y = bottom - height;
        Theme.box(g, x, y, width, height, 0xE0181B20, 0xFF2B3038);

        int textX = x + PADDING, lineY = y + PADDING;
        Theme.text(g, font, Component.translatable(PREFIX + "title"), textX, lineY, 0xFFE3E6EA);
        lineY += LINE + 2;
        for (String line : LINES) {
            Theme.text(g, font, Component.translatable(PREFIX + line + ".key"), textX, lineY, 0xFF8ED4C6);
            Theme.text(g, font, Component.translatable(PREFIX + line), textX + keyWidth + 10, lineY, 0xFF9BA2AC);
            lineY += LINE;
        }

        // onCheck() hit-tests against this value, so clicks use the row position from the last
        // render.
        checkY = lineY + 4;
        boolean hovered = onCheck(mouseX, mouseY);
        Theme.box(g, textX, checkY, BOX, BOX, 0x00000000, hovered ? 0xFFE3E6EA : 0xFF3B414B);
        Theme.text(g, font, dontShow, textX + BOX + 5, checkY, hovered ? 0xFFE3E6EA : 0xFF636A74);
    }

    /** Handles a click, which may tick the "don't show" check or dismiss the hint for this session. */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks outside return false and pass on to other handlers; any button inside is
        // consumed, but only the left button acts.
        if (!contains(mouseX, mouseY)) return false;
        if (button == 0 && onCheck(mouseX, mouseY)) {
            // The cache is updated along with the file so isHidden() needs no reread.
            CameraHint.hidden = true;
            ClientPrefs.setFlag(KEY, true);
        } else if (button == 0) {
            CameraHint.dismissed = true;
        }
        return true;
    }

    /** Whether the point lies over the visible hint. */
    boolean contains(double mouseX, double mouseY) {
        return width > 0 && !isHidden() && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean onCheck(double mouseX, double mouseY) {
        // The row spans the full hint width and reaches 2px above and below the 8px box, 12px in
        // all.
        return contains(mouseX, mouseY) && mouseY >= checkY - 2 && mouseY < checkY + BOX + 2;
    }

    /** Reveals the hint again, undoing both the session dismissal and the persisted "don't show". */
    static void showAgain() {
        dismissed = false;
        // Writes only when the hint was persistently hidden, so a plain session reveal causes no
        // file write.
        if ((hidden != null ? hidden : ClientPrefs.flag(KEY))) {
            hidden = false;
            ClientPrefs.setFlag(KEY, false);
        }
    }

    /** Forgets a per-session dismissal without touching the persisted choice. */
    static void forgetDismissal() {
        dismissed = false;
    }

    private static boolean isHidden() {
        // A session dismissal wins over the persisted choice and avoids reading the file.
        if (dismissed) return true;
        if (hidden == null) hidden = ClientPrefs.flag(KEY);
        return hidden;
    }
}
