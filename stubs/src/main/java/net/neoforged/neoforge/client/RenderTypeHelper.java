// Stand-in for NeoForge's RenderTypeHelper: maps a block layer to the layer used to draw it as an item
// or entity. Drawing is not simulated here, so a layer maps to itself.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        return chunkRenderType;
    }
}
