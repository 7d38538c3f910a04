// Stand-in for Minecraft's MouseHandler: the cursor position in window pixels (xpos/ypos, written by the host or the mod's accessor).
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {

    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /**
     * Host side: the cursor moved to (x, y) in window pixels. The window's GLFW cursor moves too, as
     * a real mouse moves it (while the cursor is disabled, GLFW's virtual position follows).
     */
    public void onMove(double x, double y) {
        xpos = x;
        ypos = y;
        GLFW.glfwSetCursorPos(Minecraft.getInstance().getWindow().getWindow(), x, y);
    }
}
