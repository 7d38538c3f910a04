/*
 * Batches solid-colour 2D shapes into one quad vertex buffer and draws them in a single call.
 * begin opens the buffer and captures the UI draw scale. line, triangle and square all reduce to
 * quad, which multiplies each coordinate by that scale as it writes the vertices. end must be
 * called once to build and draw, or discard, the mesh. Each shape method returns this, so calls
 * chain between begin and end.
 */
package com.mivitix.sabledrydock.client.manager.scene;

import com.mivitix.sabledrydock.client.manager.UiScale;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;

/**
 * Immediate mode solid colour quads, triangles, and thick lines in GUI coordinates, scaled by the UI
 * draw scale when the vertices are written.
 */
public final class Shapes {

    private final BufferBuilder builder;
    private final float scale;
    /**
     * Set by quad; end uses it to skip drawing when no shape was added.
     */
    private boolean empty = true;

    private Shapes(BufferBuilder builder) {
        this.builder = builder;
        // The scale is read once, so every shape in a batch uses the same factor.
        this.scale = UiScale.drawScale();
    }

    public static Shapes begin() {
        return new Shapes(Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR));
    }

    /** A line between two points, width thick. */
    public Shapes line(float x1, float y1, float x2, float y2, float width, int argb) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Segments shorter than 0.001 are dropped, which also avoids dividing by a near-zero
        // length.
        if (length < 0.001f) {
            return this;
        }
        // (-dy, dx) over length is a unit perpendicular, scaled here to half the width. Example:
        // (0,0) to (10,0) with width 2 gives nx 0 and ny 1, so the corners are (0,1), (0,-1),
        // (10,-1), (10,1).
        float nx = -dy / length * width / 2;
        float ny = dx / length * width / 2;
        return quad(x1 + nx, y1 + ny, x1 - nx, y1 - ny, x2 - nx, y2 - ny, x2 + nx, y2 + ny, argb);
    }

    public Shapes triangle(float x1, float y1, float x2, float y2, float x3, float y3, int argb) {
        // The fourth corner repeats the third, so the quad collapses to a triangle.
        return quad(x1, y1, x2, y2, x3, y3, x3, y3, argb);
    }

    public Shapes square(float cx, float cy, float half, int argb) {
        return quad(cx - half, cy - half, cx - half, cy + half, cx + half, cy + half, cx + half, cy - half, argb);
    }

    public Shapes quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int argb) {
        float s = scale;
        builder.addVertex(x1 * s, y1 * s, 0f).setColor(argb);
        builder.addVertex(x2 * s, y2 * s, 0f).setColor(argb);
        builder.addVertex(x3 * s, y3 * s, 0f).setColor(argb);
        builder.addVertex(x4 * s, y4 * s, 0f).setColor(argb);
        empty = false;
        return this;
    }

    public void end() {
        MeshData mesh = builder.build();
        // The built mesh is closed when nothing will be drawn.
        if (empty || mesh == null) {
            if (mesh != null) {
                mesh.close();
            }
            return;
        }
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With culling off, quads show whichever way the caller's corners wind, and with depth
        // test off, they draw over anything already on screen.
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        BufferUploader.drawWithShader(mesh);
        // Depth test and culling end up enabled and blend disabled, whatever their state was
        // before the call.
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }
}
