// Stand-in for Minecraft's BlockEntityRenderDispatcher: renderers registered per block entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {

    private final Map<Object, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** type: the block entity type the renderer draws (what BlockEntity.getType() answers). */
    public void register(Object type, BlockEntityRenderer<?> renderer) {
        renderers.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> @Nullable BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
