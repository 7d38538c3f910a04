// Stand-in for Minecraft's MultiBufferSource: a vertex consumer per render layer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {

    VertexConsumer getBuffer(RenderType type);
}
