// Stand-in for blaze3d's MeshData: a finished batch of vertices (count, layout, positions and colours; no GPU data).
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData implements AutoCloseable {

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int vertexCount;
    private boolean closed;
    private final List<float[]> positions;
    private final List<Integer> colors;

    public MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount, List<float[]> positions,
                    List<Integer> colors) {
        this.format = format;
        this.mode = mode;
        this.vertexCount = vertexCount;
        this.positions = List.copyOf(positions);
        this.colors = List.copyOf(colors);
    }

    /** x, y, z of each vertex. */
    public List<float[]> positions() {
        return positions;
    }

    /** The ARGB colour of each vertex. */
    public List<Integer> colors() {
        return colors;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int vertexCount() {
        return vertexCount;
    }

    @Override
    public void close() {
        closed = true;
    }
}
