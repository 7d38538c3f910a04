// Stand-in for blaze3d's Window: a framebuffer size and GUI scale set by the host, and the handle of the GLFW
// window the host made on GLFW's headless platform (for the cursor, cursors and mouse buttons).
package com.mojang.blaze3d.platform;

public class Window {

    private int width;
    private int height;
    private double guiScale;
    private boolean focused = true;
    private final long handle;

    public Window(int width, int height, double guiScale, long handle) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        this.handle = handle;
    }

    /** The GLFW handle. */
    public long getWindow() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    public boolean isFocused() {
        return focused;
    }
}
