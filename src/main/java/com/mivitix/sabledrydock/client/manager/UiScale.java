package com.mivitix.sabledrydock.client.manager;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Rebases the game's GUI onto one fixed pixel size between {@link #begin} and {@link #end}:
 * everything drawn inside comes out at <DRYDOCK> window pixels per GUI pixel, whatever
 * scale the options ask for.
 */
public final class UiScale {

    /** Window pixels per GUI pixel: the game's own "small" scale. */
    public static final int DRYDOCK = 2;

    /** Window pixels per GUI pixel while inside the window, or zero outside it. */
    private static double active;

    private UiScale() {
    }

    /** Window pixels per GUI pixel: the dialog's while inside the window, the game's otherwise. */
    public static double windowPixels() {
        // active is nonzero only between begin and end.
        return active > 0.0 ? active : Minecraft.getInstance().getWindow().getGuiScale();
    }

    /**
     * The dialog's scale relative to the game's GUI scale while inside the window, one otherwise.
     */
    public static float drawScale() {
        // With the game at scale 3, this gives 2/3.
        return active > 0.0 ? (float) (active / Minecraft.getInstance().getWindow().getGuiScale()) : 1.0F;
    }

    /** Window pixels per GUI pixel for scissor rectangles: the dialog's while inside the window, else <gameScale>. */
    public static double scissorScale(double gameScale) {
        return active > 0.0 ? active : gameScale;
    }

    /** Manager-GUI pixels per game-GUI pixel. */
    public static double ratio() {
        // With the game at scale 4, this gives 2, and begin() shrinks the pose by 1/2.
        return Minecraft.getInstance().getWindow().getGuiScale() / DRYDOCK;
    }

    /** Manager-GUI pixels for <value> game-GUI pixels. */
    public static double toUi(double value) {
        return value * ratio();
    }

    /** The width in manager-GUI pixels. */
    public static int width() {
        Window window = Minecraft.getInstance().getWindow();
        // This rounds up, so a 1921-pixel window is 961 wide.
        return Math.max(1, (window.getWidth() + DRYDOCK - 1) / DRYDOCK);
    }

    /** The height in manager-GUI pixels. */
    public static int height() {
        Window window = Minecraft.getInstance().getWindow();
        return Math.max(1, (window.getHeight() + DRYDOCK - 1) / DRYDOCK);
    }

    /** Starts drawing at the dialog's scale until {@link #end}. */
    public static void begin(GuiGraphics graphics) {
        // Flushing first draws anything already queued at the game's scale before the pose
        // changes.
        graphics.flush();
        graphics.pose().pushPose();
        float shrink = (float) (1D / ratio());
        graphics.pose().scale(shrink, shrink, 1F);
        // active is a single value, not a count, so begin and end must pair without nesting.
        active = DRYDOCK;
    }

    /** Stops the scaling, drawing whatever the dialog queued on the way. */
    public static void end(GuiGraphics graphics) {
        // Flushing before the pop draws the dialog's queued items while still scaled.
        graphics.flush();
        graphics.pose().popPose();
        active = 0;
    }
}
