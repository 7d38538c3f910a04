// Stand-in for blaze3d's VertexConsumer: receives vertices; the default bulk quad path feeds addVertex.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Vector3f;

public interface VertexConsumer {

    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (a * 255) << 24 | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255));
    }

    default VertexConsumer setLight(int light) {
        return this;
    }

    default VertexConsumer setOverlay(int overlay) {
        return this;
    }

    /** Writes a baked quad's four corners through the pose, tinted. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int light, int overlay) {
        // Only position and tint reach addVertex in this stub, while blaze3d's version also writes
        // each corner's texture coordinates, light, overlay and transformed normal.
        float[] corners = quad.positions();
        for (int i = 0; i + 2 < corners.length; i += 3) {
            Vector3f p = pose.pose().transformPosition(corners[i], corners[i + 1], corners[i + 2], new Vector3f());
            addVertex(p.x, p.y, p.z).setColor(red, green, blue, alpha).setLight(light).setOverlay(overlay);
        }
    }
}
