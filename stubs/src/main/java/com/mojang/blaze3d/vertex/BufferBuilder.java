// Stand-in for blaze3d's BufferBuilder: counts the vertices written and builds a MeshData (null when empty).
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {

    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building");
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return this;
    }

    public @Nullable MeshData build() {
        if (!building) throw new IllegalStateException("Not building");
        building = false;
        return vertices == 0 ? null : new MeshData(format, mode, vertices);
    }

}
