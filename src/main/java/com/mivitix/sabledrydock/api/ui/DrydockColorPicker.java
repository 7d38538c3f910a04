/*
 * Edits a packed ARGB color through a swatch that opens a modal popup with a saturation/value box,
 * a hue strip, an optional alpha strip and a hex text field. The int in color is what callers
 * read, while the hue, saturation, value and alpha floats hold the HSV form that the popup draws
 * and drags. setColor derives the floats from an int, changed rebuilds the int from the floats,
 * and both rewrite the hex field. A press picks a Drag target, later drag events feed it through
 * drag(), and release clears it. openPopup fixes the popup position that rendering and hit tests
 * then share.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.Theme;
import com.mivitix.sabledrydock.client.manager.UiScale;

import java.util.OptionalInt;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Color picker: a swatch that opens a popup with a saturation/value box, a
 * hue strip, an alpha strip and a hex field, so a value is chosen visually
 * rather than typed. Colors are packed ARGB ints, hue is kept as state so
 * grey stays independent of it. Set {@link #alpha(boolean)} false to drop
 * the alpha strip for RGB-only colors.
 */
public final class DrydockColorPicker extends DrydockWidget {

    /**
     * Popup layout in GUI pixels: PAD + BOX_WIDTH + PAD + BAR + PAD = 4 + 72 + 4 + 12 + 4 = 96,
     * which fills POPUP_WIDTH exactly.
     */
    private static final int POPUP_WIDTH = 96;
    private static final int POPUP_HEIGHT = 96;
    private static final int PAD = 4;
    private static final int BOX_WIDTH = 72;
    private static final int BOX_HEIGHT = 56;
    private static final int BAR = 12;
    private static final int ALPHA_HEIGHT = 8;

    private final DrydockTextField hex;
    /** Which control the cursor grabbed, if any. */
    private Drag drag = Drag.NONE;
    /**
     * Starts as opaque white, which matches the initial floats: saturation 0, value 1 and alpha 1.
     */
    private int color = 0xFFFFFFFF;
    /**
     * Kept in the range 0 to 1 as its own state, so the box and strip keep their hue when the
     * color is grey or black.
     */
    private float hue;
    private float saturation;
    private float value = 1f;
    private float alpha = 1f;
    private boolean withAlpha = true;
    private boolean open;
    /**
     * Set by openPopup and then read by rendering, layoutHex and the click and drag hit tests.
     */
    private int popupX;
    private int popupY;
    /**
     * A no-op default so callers need no null check; it fires for user edits only, never from
     * setColor.
     */
    private IntConsumer onChange = c -> {};

    private enum Drag { NONE, BOX, HUE, ALPHA }

    public DrydockColorPicker() {
        // Nine characters fit '#' plus eight hex digits, and the filter refuses any other text
        // while typing. Enter and loss of focus both apply the typed value.
        hex = new DrydockTextField(Component.empty())
                .maxLength(9)
                .filter(s -> s.matches("#?[0-9a-fA-F]{0,8}"))
                .onEnter(this::applyHex)
                .onBlur(this::applyHex);
    }

    /** The current color as packed ARGB. */
    public int color() {
        return color;
    }

    /** Sets the color, keeping the stored hue where meaningless. */
    public void setColor(int argb) {
        // Without alpha the top byte is forced to 0xFF, e.g. 0x00123456 becomes 0xFF123456.
        int resolved = withAlpha ? argb : argb | 0xFF000000;
        color = resolved;
        float[] hsv = DrydockColor.toHsv(resolved);
        // Hue updates only when saturation and value are both nonzero, so both grey (s = 0) and
        // black (v = 0) leave the stored hue alone.
        if (hsv[1] > 0f && hsv[2] > 0f) {
            hue = hsv[0]; // grey keeps whatever hue is stored
        }
        saturation = hsv[1];
        value = hsv[2];
        alpha = hsv[3];
        // No onChange call here, so setting a color from code never notifies the listener.
        syncHex();
    }

    /** Whether the picker edits an alpha channel. */
    public DrydockColorPicker alpha(boolean withAlpha) {
        this.withAlpha = withAlpha;
        // Reapplies the current color, so turning alpha off makes it opaque at once and reformats
        // the hex text under the new mode.
        setColor(color);
        return this;
    }

    public DrydockColorPicker onChange(IntConsumer onChange) {
        this.onChange = onChange;
        return this;
    }

    private void syncHex() {
        hex.setValue(DrydockColor.format(color, withAlpha));
    }

    private void applyHex() {
        // A parsed value goes through setColor and is then reported. Unparsable text is thrown
        // away by rewriting the field from the current color.
        OptionalInt parsed = DrydockColor.parse(hex.value());
        if (parsed.isPresent()) {
            setColor(parsed.getAsInt());
            onChange.accept(color);
        } else {
            syncHex();
        }
    }

    private void changed() {
        // Rebuilds the int from the HSV floats. Alpha is forced to 1 when the alpha channel is
        // disabled, even if the alpha float holds another value.
        color = DrydockColor.fromHsv(hue, saturation, value, withAlpha ? alpha : 1f);
        syncHex();
        onChange.accept(color);
    }

    private int popupHeight() {
        // Without the alpha strip the popup loses the strip and its padding: 96 - 8 - 4 = 84.
        return withAlpha ? POPUP_HEIGHT : POPUP_HEIGHT - ALPHA_HEIGHT - PAD;
    }

    private void layoutHex() {
        // Pins the 14-pixel hex field to the bottom, above PAD. With popupY = 10 and alpha on, its
        // top is 10 + 96 - 14 - 4 = 88.
        hex.setBounds(popupX + PAD, popupY + popupHeight() - 14 - PAD, POPUP_WIDTH - PAD * 2, 14);
    }

    private void openPopup() {
        int screenW = UiScale.width();
        int screenH = UiScale.height();
        // Keeps a 2-pixel margin from both screen edges. On a 320-wide screen with the swatch at x
        // = 300, this gives min(300, 222) = 222.
        popupX = Math.max(2, Math.min(x(), screenW - POPUP_WIDTH - 2));
        int below = y() + height() + 2;
        // Prefers placing the popup below the swatch, and flips above it when it would cross the
        // bottom margin. The result is clamped to at least 2.
        popupY = below + popupHeight() <= screenH - 2 ? below
                : Math.max(2, y() - popupHeight() - 2);
        layoutHex();
        // Refreshes the hex field so text left over from an earlier session is replaced.
        syncHex();
        open = true;
    }

    private void closePopup() {
        open = false;
        // Clearing the grab means drag events after closing no longer edit the color.
        drag = Drag.NONE;
        hex.blur();
    }

    /** Draws a checkerboard backdrop behind translucent colors. */
    private static void checker(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, 0xFF55595F);
        // Lays a grid of 4-pixel cells over the dark base. Light cells go in every other column,
        // and the start shifts by one on odd rows. Math.min clips the last row and column to the
        // area.
        for (int row = 0; row * 4 < h; row++) {
            for (int column = (row & 1); column * 4 < w; column += 2) {
                graphics.fill(
                        x + column * 4,
                        y + row * 4,
                        Math.min(x + w, x + column * 4 + 4),
                        Math.min(y + h, y + row * 4 + 4),
                        0xFF80858C);
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isEnabled() && contains(mouseX, mouseY);
        // The border shows three states: open, hovered while enabled, or idle.
        Theme.box(graphics, x(), y(), width(), height(), 0, open ? 0xFF8ED4C6 : hovered ? 0xFF9BA2AC : 0xFF3B414B);
        // The checkerboard under the swatch makes the transparency of translucent colors visible.
        checker(graphics, x() + 1, y() + 1, width() - 2, height() - 2);
        graphics.fill(x() + 1, y() + 1, x() + width() - 1, y() + height() - 1, color);
        if (!isEnabled()) {
            // When disabled, a translucent dark layer is drawn over the whole swatch.
            graphics.fill(x(), y(), x() + width(), y() + height(), 0x90181B20);
        }
    }

    @Override
    public void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!open) return;
        int x = popupX;
        int y = popupY;
        Theme.box(graphics, x, y, POPUP_WIDTH, popupHeight(), 0xFF20242A, 0xFF3B414B);

        int boxX = x + PAD;
        int boxY = y + PAD;
        // Saturation runs left-to-right, value top-to-bottom, one gradient
        // column at a time.
        for (int column = 0; column < BOX_WIDTH; column++) {
            // Saturation runs from 0 at column 0 to 1 at column 71. Each column fades from its
            // full-value color at the top to black at the bottom.
            float s = column / (float) (BOX_WIDTH - 1);
            int top = DrydockColor.fromHsv(hue, s, 1f, 1f);
            graphics.fillGradient(boxX + column, boxY, boxX + column + 1, boxY + BOX_HEIGHT, top, 0xFF000000);
        }
        int markX = boxX + Math.round(saturation * (BOX_WIDTH - 1));
        // Value 1 puts the marker at the top row. Value 0.5 puts it round(0.5 * 55) = 28 rows
        // down.
        int markY = boxY + Math.round((1f - value) * (BOX_HEIGHT - 1));
        Theme.box(graphics, markX - 2, markY - 2, 5, 5, 0x00000000, 0xFFFFFFFF);

        int barX = boxX + BOX_WIDTH + PAD;
        // The hue strip is six gradients between successive sixths of the hue circle. Each segment
        // is 56 / 6 = 9 pixels tall, and the last one stretches from 45 to 56 so it covers the
        // remainder.
        for (int i = 0; i < 6; i++) {
            int from = DrydockColor.fromHsv(i / 6f, 1f, 1f, 1f);
            int to = DrydockColor.fromHsv((i + 1) / 6f, 1f, 1f, 1f);
            int top = boxY + i * (BOX_HEIGHT / 6);
            int bottom = i == 5 ? boxY + BOX_HEIGHT : boxY + (i + 1) * (BOX_HEIGHT / 6);
            graphics.fillGradient(barX, top, barX + BAR - 4, bottom, from, to);
        }
        // Maps hue from 0 to 1 onto the 55 pixel rows of the strip.
        int hueY = boxY + Math.round(hue * (BOX_HEIGHT - 1));
        graphics.fill(barX - 1, hueY, barX + BAR - 3, hueY + 1, 0xFFFFFFFF);

        if (withAlpha) {
            int alphaY = boxY + BOX_HEIGHT + PAD;
            checker(graphics, boxX, alphaY, BOX_WIDTH, ALPHA_HEIGHT);
            // Strips alpha from the current HSV color. Each column then gets its own alpha, from 0
            // at the left to 255 at column 71.
            int opaque = DrydockColor.fromHsv(hue, saturation, value, 1f) & 0x00FFFFFF;
            for (int column = 0; column < BOX_WIDTH; column++) {
                int a = Math.round(column / (float) (BOX_WIDTH - 1) * 255f);
                graphics.fill(boxX + column, alphaY, boxX + column + 1, alphaY + ALPHA_HEIGHT, (a << 24) | opaque);
            }
            int alphaX = boxX + Math.round(alpha * (BOX_WIDTH - 1));
            graphics.fill(alphaX, alphaY - 1, alphaX + 1, alphaY + ALPHA_HEIGHT + 1, 0xFFFFFFFF);
            // A small current-color preview beside the strip.
            checker(graphics, barX, alphaY, BAR - 4, ALPHA_HEIGHT);
            graphics.fill(barX, alphaY, barX + BAR - 4, alphaY + ALPHA_HEIGHT, color);
        }

        // Laid out again each frame so the field follows popupHeight if alpha is toggled while the
        // popup is open.
        layoutHex();
        hex.render(graphics, mouseX, mouseY, 0f);
    }

    @Override
    public boolean isModal() {
        // The widget is modal exactly while the popup is open.
        return open;
    }

    private void drag(double mouseX, double mouseY) {
        int boxX = popupX + PAD;
        int boxY = popupY + PAD;
        switch (drag) {
            case BOX -> {
                // Cursor offsets become fractions of the box. Clamping means dragging past an edge
                // pins the value at that edge, and value is inverted so the top row is 1.
                saturation = (float) Math.clamp((mouseX - boxX) / (BOX_WIDTH - 1), 0.0, 1.0);
                value = 1f - (float) Math.clamp((mouseY - boxY) / (BOX_HEIGHT - 1), 0.0, 1.0);
            }
            // Hue is capped at 0.999, so it never reaches 1.
            case HUE -> hue = (float) Math.clamp((mouseY - boxY) / (BOX_HEIGHT - 1), 0.0, 0.999);
            case ALPHA -> alpha = (float) Math.clamp((mouseX - boxX) / (BOX_WIDTH - 1), 0.0, 1.0);
            // With no grab, nothing is recomputed and onChange does not fire.
            default -> {
                return;
            }
        }
        changed();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While closed, only a left click on the swatch opens the popup; any other event is
        // declined.
        if (!open) {
            if (button == 0 && contains(mouseX, mouseY)) {
                openPopup();
                return true;
            }
            return false;
        }
        boolean inside = mouseX >= popupX && mouseX < popupX + POPUP_WIDTH
                && mouseY >= popupY && mouseY < popupY + popupHeight();
        // A click outside the popup closes it and still reports the click as handled.
        if (!inside) {
            closePopup();
            return true;
        }
        int boxX = popupX + PAD;
        int boxY = popupY + PAD;
        int barX = boxX + BOX_WIDTH + PAD;
        int alphaY = boxY + BOX_HEIGHT + PAD;
        // Clicks on the hex field leave drag at NONE, so the drags that follow go to the text
        // field through mouseDragged.
        if (hex.contains(mouseX, mouseY)) {
            hex.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        // Any other click inside the popup takes focus from the hex field. Non-left buttons are
        // then absorbed.
        hex.blur();
        if (button != 0) {
            return true;
        }
        // The hue hit area runs from barX - 2 to barX + 10, two pixels wider on the left than the
        // drawn 8-pixel bar. The alpha hit area reaches one pixel above and below the strip.
        if (mouseX >= boxX && mouseX < boxX + BOX_WIDTH && mouseY >= boxY && mouseY < boxY + BOX_HEIGHT) {
            drag = Drag.BOX;
        } else if (mouseX >= barX - 2 && mouseX < barX + BAR - 2 && mouseY >= boxY && mouseY < boxY + BOX_HEIGHT) {
            drag = Drag.HUE;
        } else if (withAlpha && mouseX >= boxX && mouseX < boxX + BOX_WIDTH && mouseY >= alphaY - 1 && mouseY < alphaY + ALPHA_HEIGHT + 1) {
            drag = Drag.ALPHA;
        }
        // Applied at once, so a plain click sets the value without a drag. A click on no control
        // leaves drag at NONE, which changes nothing.
        drag(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (drag == Drag.NONE) {
            // Without a grab, drags go to the hex field while open, for text selection.
            return open && hex.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        drag(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release reports handled only if it ended a control drag.
        boolean wasDragging = drag != Drag.NONE;
        drag = Drag.NONE;
        return wasDragging;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!open) {
            return false;
        }
        // A focused hex field takes every key first, so Escape and Enter there never close the
        // popup.
        if (hex.hasTextFocus()) {
            return hex.keyPressed(key, scanCode, modifiers);
        }
        if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            closePopup();
        }
        return true; // absorb the rest while open
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        // Typed characters reach the hex field only while the popup is open.
        return open && hex.charTyped(character, modifiers);
    }

    @Override
    public boolean hasTextFocus() {
        return open && hex.hasTextFocus();
    }

    @Override
    public void blur() {
        // Losing focus closes an open popup, which also drops any grab.
        if (open) {
            closePopup();
        }
    }
}
