// Stand-in for Minecraft's BlockRenderDispatcher: hands out block models; without model files every block is a plain unit cube.
package net.minecraft.client.renderer.block;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class BlockRenderDispatcher {

    private static final BakedModel CUBE = new CubeModel();

    /**
     * Every state, air included, gets this one cube with a quad per face, while the game looks up
     * each state's own baked model.
     */
    public BakedModel getBlockModel(BlockState state) {
        return CUBE;
    }

    /** One quad per face of the unit cube, solid layer, untinted. */
    private static final class CubeModel implements BakedModel {
        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                                        ModelData data, @Nullable RenderType layer) {
            if (side == null || layer != null && layer != RenderType.solid()) return List.of();
            return List.of(new BakedQuad(corners(side), -1, side, true));
        }

        private static float[] corners(Direction side) {
            if (side == Direction.DOWN) return new float[] {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1};
            if (side == Direction.UP) return new float[] {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0};
            if (side == Direction.NORTH) return new float[] {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0};
            if (side == Direction.SOUTH) return new float[] {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1};
            if (side == Direction.WEST) return new float[] {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1};
            return new float[] {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0};
        }
    }
}
