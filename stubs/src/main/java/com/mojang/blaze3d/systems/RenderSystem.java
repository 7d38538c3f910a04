// Stand-in for blaze3d's RenderSystem: GPU state calls accepted and ignored, except the current shader, colour and scissor.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;

public final class RenderSystem {

    private static @Nullable ShaderInstance shader;
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};
    /** The scissor box in window pixels from the bottom-left corner (x, y, width, height), or null. */
    private static int @Nullable [] scissor;

    private RenderSystem() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static @Nullable ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void enableScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    public static void disableScissor() {
        scissor = null;
    }

    /** Host: the scissor box set by {@link #enableScissor}, or null. */
    public static int @Nullable [] scissorBox() {
        return scissor == null ? null : scissor.clone();
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }
}
