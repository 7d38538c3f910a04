// Stand-in for blaze3d's BufferUploader: draws a mesh of quads flat onto the current GUI frame (positions in GUI
// pixels, as under the GUI's projection), clipped to the scissor box; the mesh is released.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public final class BufferUploader {

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        GuiGraphics frame = GuiGraphics.current();
        List<float[]> at = mesh.positions();
        if (frame != null && mesh.mode() == VertexFormat.Mode.QUADS) {
            for (int i = 0; i + 3 < at.size(); i += 4) {
                frame.fillQuad(new float[] {at.get(i)[0], at.get(i + 1)[0], at.get(i + 2)[0], at.get(i + 3)[0]},
                        new float[] {at.get(i)[1], at.get(i + 1)[1], at.get(i + 2)[1], at.get(i + 3)[1]},
                        mesh.colors().get(i), RenderSystem.scissorBox());
            }
        }
        mesh.close();
    }

}
