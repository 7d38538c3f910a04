// Stand-in for blaze3d's VertexFormat: a named layout with its size per vertex.
package com.mojang.blaze3d.vertex;

public class VertexFormat {

    private final String name;
    private final int vertexSize;

    /**
     * Unlike blaze3d, which builds formats from vertex elements, this keeps only a name and a
     * vertex size.
     */
    public VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
