// Stand-in for Minecraft's RenderType: a named render layer with its vertex layout; state setup selects its shader.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType {

    private static final RenderType SOLID = new RenderType("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, false);

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean sortOnUpload) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    /**
     * Only the shader is selected here; the game's render types also set textures, blending, depth
     * and other state, which clearRenderState then undoes.
     */
    public void setupRenderState() {
        RenderSystem.setShader(GameRenderer::getBlockShader);
    }

    public void clearRenderState() {
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
