// Stand-in for blaze3d's InputConstants: GLFW key codes, key types, and a pressed-key set the host drives.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {

    public static final int KEY_K = GLFW.GLFW_KEY_K;
    public static final int KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;
    public static final int KEY_RSHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    public static final int KEY_RCONTROL = GLFW.GLFW_KEY_RIGHT_CONTROL;
    public static final int KEY_LSUPER = GLFW.GLFW_KEY_LEFT_SUPER;
    public static final int KEY_RSUPER = GLFW.GLFW_KEY_RIGHT_SUPER;

    /** Keys the host holds down (GLFW key codes). */
    private static final Set<Integer> PRESSED = ConcurrentHashMap.newKeySet();
    private static int cursorMode = GLFW.GLFW_CURSOR_NORMAL;

    private InputConstants() {
    }

    public static boolean isKeyDown(long window, int key) {
        return PRESSED.contains(key);
    }

    /** Host side: hold or release a key. */
    public static void setKeyDown(int key, boolean down) {
        if (down) PRESSED.add(key);
        else PRESSED.remove(key);
    }

    /** Cursor grab, as the game does it: the cursor is put at (x, y), then the window's cursor mode is set. */
    public static void grabOrReleaseMouse(long window, int mode, double x, double y) {
        GLFW.glfwSetCursorPos(window, x, y);
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, mode);
        cursorMode = mode;
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** One key of one type. */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
