// Stand-in for blaze3d's BufferBuilder: keeps the vertices written (position and colour) and builds a MeshData (null when empty).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {

    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    /** x, y, z of each vertex, and its colour. */
    private final List<float[]> positions = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building");
        vertices++;
        positions.add(new float[] {x, y, z});
        colors.add(0xFFFFFFFF);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        if (!colors.isEmpty()) colors.set(colors.size() - 1, argb);
        return this;
    }

    public @Nullable MeshData build() {
        if (!building) throw new IllegalStateException("Not building");
        building = false;
        return vertices == 0 ? null : new MeshData(format, mode, vertices, positions, colors);
    }

}
