// Stand-in for Minecraft's LightTexture: packed light values; the GPU light layer is a no-op.
package net.minecraft.client.renderer;

public class LightTexture {

    /** Block light 15 and sky light 15, packed as the game packs them. */
    public static final int FULL_BRIGHT = pack(15, 15);

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
