/*
 * Draws a two-state switch as a track with a sliding knob and an optional label to its right,
 * flips its state on a left click anywhere within its bounds and reports the new state to
 * onChange; setOn changes it silently.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.Theme;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Accent toggle switch with a label. {@link #onChange} receives the new state.
 */
public final class DrydockSwitch extends DrydockWidget {

    private static final int TRACK_WIDTH = 20;
    private static final int TRACK_HEIGHT = 10;

    private final Supplier<Component> label;
    private boolean on;
    private Consumer<Boolean> onChange = value -> { };

    public DrydockSwitch(Component label) {
        // Wraps a fixed label in a supplier so both constructors share the per-frame lookup in
        // render.
        this(() -> label);
    }

    public DrydockSwitch(Supplier<Component> label) {
        this.label = label;
    }

    /** Current state. */
    public boolean isOn() {
        return on;
    }

    /** Sets the state without firing {@code onChange}. */
    public void setOn(boolean on) {
        this.on = on;
    }

    /** Callback receiving the new state. */
    public DrydockSwitch onChange(Consumer<Boolean> handler) {
        this.onChange = handler;
        return this;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isEnabled() && contains(mouseX, mouseY);
        // Centres the 10-pixel track vertically in the widget.
        int top = y() + (height() - TRACK_HEIGHT) / 2;
        int track = !isEnabled() ? -15197408 : on ? -14665162 : -14670806;
        int border = !isEnabled() ? -13946824 : on ? -7416634 : hovered ? -6577492 : -12893877;
        Theme.box(graphics, x(), top, TRACK_WIDTH, TRACK_HEIGHT, track, border);

        // The knob is a square inset 2 pixels from the track on every side; off it sits at x+2, on
        // at x+12 within the 20-wide track.
        int knobSize = TRACK_HEIGHT - 4;
        int knobX = on ? x() + TRACK_WIDTH - knobSize - 2 : x() + 2;
        graphics.fill(knobX, top + 2, knobX + knobSize, top + TRACK_HEIGHT - 2,
                !isEnabled() ? -10261900 : on ? -7416634 : -6577492);

        // Fetched every frame, so a supplier can change the label live; an empty label draws
        // nothing and the track stays in place.
        Component text = label.get();
        if (!text.getString().isEmpty()) {
            Theme.clipped(graphics, font(), text, x() + TRACK_WIDTH + 5, y() + (height() - 8) / 2,
                    width() - TRACK_WIDTH - 5, !isEnabled() ? -10261900 : hovered ? -1841430 : -6577492);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !contains(mouseX, mouseY)) {
            return false;
        }
        // Flips before notifying so the handler receives the new state.
        on = !on;
        onChange.accept(on);
        return true;
    }
}
