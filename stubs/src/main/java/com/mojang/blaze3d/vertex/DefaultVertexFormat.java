// Stand-in for blaze3d's DefaultVertexFormat: the vertex layouts the project names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {

    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    public static final VertexFormat BLOCK = new VertexFormat("block", 32);

    private DefaultVertexFormat() {
    }
}
