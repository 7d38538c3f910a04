// Stand-in for blaze3d's VertexBuffer: keeps the uploaded vertex count; drawing is a no-op.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {

    private static VertexBuffer bound;
    private final Usage usage;
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    public void upload(MeshData mesh) {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
        vertexCount = mesh.vertexCount();
        mesh.close();
    }

    /**
     * This stub only checks that the buffer is open and draws nothing, unlike blaze3d, whose
     * version sets the shader's matrices and issues a GPU draw of the uploaded vertices.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
