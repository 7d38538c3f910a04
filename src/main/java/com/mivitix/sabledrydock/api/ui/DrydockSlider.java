/*
 * Maps a double in [min, max] onto a horizontal track, drawing a filled bar, a knob and, when
 * enabled, a formatted readout in a strip reserved on the right. A left press starts a drag and
 * jumps to the pointer, later drags keep moving it, and the wheel steps it. Every value written by
 * setValue, range, a drag or the wheel passes through snap. onChange fires only from interaction
 * and only when the snapped value actually changes; setValue and range update silently.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.Theme;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Horizontal value slider with an optional numeric readout. Fires while dragging; the wheel moves
 * by {@link #step} (or a fiftieth of the range without one), ten times as far with Shift held.
 */
public final class DrydockSlider extends DrydockWidget {

    /**
     * Pixels reserved at the right edge for the readout while showValue is on; the readout itself
     * is clipped to four fewer.
     */
    private static final int TEXT_WIDTH = 34;

    private double min;
    private double max = 1.0;
    private double step;
    private double value;
    /**
     * True from an accepted left press until its release or blur; only then do drags move the
     * value.
     */
    private boolean dragging;
    private boolean showValue = true;
    private DoubleFunction<Component> format = value -> Component.literal(String.format(Locale.ROOT, "%.2f", value));
    private DoubleConsumer onChange = value -> { };

    /** Current value. */
    public double value() {
        return value;
    }

    /** Sets the value without firing {@code onChange}, snapped and clamped into range. */
    public void setValue(double value) {
        this.value = snap(value);
    }

    /** Sets the accepted range. */
    public DrydockSlider range(double min, double max) {
        this.min = min;
        // A max below min is raised to min, giving an empty range, so the clamps in snap never see
        // min greater than max.
        this.max = Math.max(min, max);
        // Re-snaps the current value so it stays inside the new range.
        this.value = snap(value);
        return this;
    }

    /** Sets the snap step; {@code 0} (the default) leaves the value continuous. */
    public DrydockSlider step(double step) {
        this.step = step;
        return this;
    }

    /** Sets the readout formatter. */
    public DrydockSlider format(DoubleFunction<Component> format) {
        this.format = format;
        return this;
    }

    /** Whether the numeric readout is drawn at the right edge (reserves space from the width). */
    public DrydockSlider showValue(boolean show) {
        this.showValue = show;
        return this;
    }

    /** Callback fired whenever the value changes through interaction. */
    public DrydockSlider onChange(DoubleConsumer handler) {
        this.onChange = handler;
        return this;
    }

    private double snap(double raw) {
        // Clamps first so the grid rounding starts from an in-range value.
        double value = Math.clamp(raw, min, max);
        if (step > 0) {
            // Rounds to the nearest multiple of step counted from min, not from zero.
            value = min + Math.round((value - min) / step) * step;
        }
        // Needed when step doesn't divide the range: with min 0, max 1 and step 0.4, a raw 1
        // rounds to 3 steps, 1.2, and is pulled back to 1.
        return Math.clamp(value, min, max);
    }

    private int trackLeft() {
        return x() + 3;
    }

    private int trackRight() {
        // Three pixels of inset on each side, plus the readout strip when it is shown.
        return x() + width() - 3 - (showValue ? TEXT_WIDTH : 0);
    }

    private void moveTo(double mouseX) {
        int left = trackLeft();
        // Pointer position as a fraction of the track, clamped so pointers past either end pin to
        // min or max; on a track 60 wide, a pointer 15 past its left edge gives 0.25. Math.max(1,
        // ...) keeps a track narrower than its insets from dividing by zero or by a negative
        // width.
        double fraction = Math.clamp((mouseX - left) / Math.max(1, trackRight() - left), 0.0, 1.0);
        double next = snap(min + fraction * (max - min));
        // Comparing after snapping means drags that stay within one step don't re-fire onChange.
        if (next != value) {
            value = next;
            onChange.accept(next);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isEnabled() && (dragging || contains(mouseX, mouseY));
        int left = trackLeft();
        int right = trackRight();
        int middle = y() + height() / 2;
        // An empty range draws the knob at the left instead of dividing by zero.
        double fraction = max > min ? (value - min) / (max - min) : 0.0;
        int knob = left + (int) Math.round(fraction * (right - left));

        graphics.fill(left, middle - 1, right, middle + 1, -12893877);
        graphics.fill(left, middle - 1, knob, middle + 1, isEnabled() ? -7416634 : -10261900);
        // A knob 5 pixels wide centred on the fill's end, 9 tall around the track's middle.
        Theme.box(graphics, knob - 2, middle - 4, 5, 9,
                isEnabled() ? -14670806 : -15197408,
                !isEnabled() ? -13946824 : hovered ? -7416634 : -6577492);

        if (showValue) {
            // Drawn just past the track's right end, vertically centring an 8-pixel line.
            Theme.clipped(graphics, font(), format.apply(value), right + 6, y() + (height() - 8) / 2, TEXT_WIDTH - 4,
                    isEnabled() ? -1841430 : -10261900);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !contains(mouseX, mouseY)) {
            return false;
        }
        dragging = true;
        moveTo(mouseX);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags check neither bounds nor button, so once started the value follows the pointer
        // anywhere until release.
        if (!dragging) {
            return false;
        }
        moveTo(mouseX);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Reports the release as handled only if this slider owned the drag.
        boolean wasDragging = dragging;
        dragging = false;
        return wasDragging;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!contains(mouseX, mouseY) || scrollY == 0) {
            return false;
        }
        // Amount per notch: the step, or a fiftieth of the range, e.g. 2 for a 0..100 range, or 20
        // with Shift held.
        double unit = step > 0 ? step : (max - min) / 50.0;
        // Only the sign of the wheel delta is used, so each event moves exactly one unit.
        double next = snap(value + Math.signum(scrollY) * unit * (Screen.hasShiftDown() ? 10 : 1));
        if (next != value) {
            value = next;
            onChange.accept(next);
        }
        // The scroll is consumed even when the value is already at an end and does not change.
        return true;
    }

    @Override
    public void blur() {
        // Ends any drag when focus leaves, so a release delivered elsewhere cannot leave the
        // slider stuck dragging.
        dragging = false;
    }
}
