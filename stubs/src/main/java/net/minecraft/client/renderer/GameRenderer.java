// Stand-in for Minecraft's GameRenderer: owns the light and overlay textures and names the core shaders.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.OverlayTexture;

public class GameRenderer {

    /**
     * These are fixed handles with no GPU program behind them, whereas the game loads its shaders
     * from resources.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance BLOCK = new ShaderInstance("rendertype_solid");

    private final LightTexture lightTexture = new LightTexture();
    private final OverlayTexture overlayTexture = new OverlayTexture();

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getBlockShader() {
        return BLOCK;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public OverlayTexture overlayTexture() {
        return overlayTexture;
    }
}
