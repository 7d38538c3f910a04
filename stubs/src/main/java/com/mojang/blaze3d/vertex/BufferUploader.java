// Stand-in for blaze3d's BufferUploader: "draws" a mesh (3D drawing is engine work; the mesh is released).
package com.mojang.blaze3d.vertex;

public final class BufferUploader {

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }

}
