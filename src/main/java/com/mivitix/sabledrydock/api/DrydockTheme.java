/*
 * A singleton facade over the internal Theme. It exposes fixed color values, grouped as surfaces,
 * borders, type and accent states, and it forwards each drawing helper unchanged to the matching
 * Theme static method. Tool panels that can't reach Theme directly paint with the same palette and
 * routines as the manager. Callers get the instance through get(); it holds no state.
 */
package com.mivitix.sabledrydock.api;

import com.mivitix.sabledrydock.client.manager.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The manager's own colors and drawing helpers, for tool panels ({@code Theme} is not part of the API), so what a tool panel paints
 * matches the manager's chrome.
 */
public final class DrydockTheme {
    /**
     * The one instance get() returns. It has no fields, so every caller sees the same values.
     */
    private static final DrydockTheme INSTANCE = new DrydockTheme();

    /**
     * Private, so get() is the only way to obtain the instance.
     */
    private DrydockTheme() {}

    public static DrydockTheme get() {
        return INSTANCE;
    }

    // Surfaces.
    public int backdrop() {
        // The same value DrydockPanelScreen fills its whole background with.
        return -15724010;
    }

    public int panel() {
        return -15197408;
    }

    public int raised() {
        return -14670806;
    }

    public int hover() {
        return -14144204;
    }

    public int viewport() {
        return -15526374;
    }

    // Borders.
    public int border() {
        // The same value DrydockPanelScreen uses for the frame around its viewport.
        return -13946824;
    }

    public int borderStrong() {
        return -12893877;
    }

    // Type.
    public int text() {
        // The same value DrydockPanelScreen draws its title with.
        return -1841430;
    }

    public int textMuted() {
        return -6577492;
    }

    public int textFaint() {
        return -10261900;
    }

    // The accent and the states around it.
    public int accent() {
        return -7416634;
    }

    public int accentBackground() {
        return -14665162;
    }

    public int warn() {
        return -1520754;
    }

    public int warnBackground() {
        return -12766172;
    }

    public int danger() {
        return -1465437;
    }

    public int dangerBackground() {
        return -12244436;
    }

    public int info() {
        return -5849621;
    }

    /**
     * Passes straight through to Theme.box. DrydockPanelScreen calls it with a fill of 0 to draw a
     * border-only frame.
     */
    public void box(GuiGraphics graphics, int x, int y, int width, int height, int fill, int border) {
        Theme.box(graphics, x, y, width, height, fill, border);
    }

    public void soft(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        Theme.soft(graphics, x, y, width, height, color);
    }

    public void text(GuiGraphics graphics, Font font, Component text, int x, int y, int color) {
        Theme.text(graphics, font, text, x, y, color);
    }

    public void clipped(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int color) {
        Theme.clipped(graphics, font, text, x, y, width, color);
    }

    public void centered(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color) {
        Theme.centered(graphics, font, text, centerX, y, color);
    }

    /**
     * Returns whatever Theme.fade computes, so a tool's faded colors match the manager's own.
     */
    public int fade(int color, float fraction) {
        return Theme.fade(color, fraction);
    }
}
