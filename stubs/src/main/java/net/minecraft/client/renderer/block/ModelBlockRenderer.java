// Stand-in for Minecraft's ModelBlockRenderer (not served here): walks a block model's quads (skipping faces hidden by a full neighbour when culling) and hands each, tinted, to an output.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    @FunctionalInterface
    public interface Output {
        void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
    }

    private final boolean ambientOcclusion;
    private final boolean cull;
    private final BlockColors colors;

    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors colors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.colors = colors;
    }

    public void tesselateBlock(Output output, float x, float y, float z, BlockAndTintGetter level, BlockPos pos,
            BlockState state, BlockStateModel model, long seed) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(level, pos, state, RandomSource.create(seed), parts);
        List<BlockTintSource> tints = colors.getTintSources(state);
        QuadInstance instance = new QuadInstance();
        for (BlockStateModelPart part : parts) {
            emit(output, x, y, z, level, pos, state, tints, instance, part.getQuads(null));
            for (Direction d : Direction.values()) {
                if (cull && level.getBlockState(pos.relative(d)).isSolidRender()) continue;
                emit(output, x, y, z, level, pos, state, tints, instance, part.getQuads(d));
            }
        }
    }

    /** The colour of tint layer {@code tintIndex} at a place (white without a source). */
    public int computeTintColor(BlockAndTintGetter level, BlockState state, BlockPos pos, int tintIndex) {
        BlockTintSource source = colors.getTintSource(state, tintIndex);
        return source == null ? -1 : source.colorInWorld(state, level, pos);
    }

    private void emit(Output output, float x, float y, float z, BlockAndTintGetter level, BlockPos pos,
            BlockState state, List<BlockTintSource> tints, QuadInstance instance, List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            int t = quad.materialInfo().tintIndex();
            instance.setColor(t >= 0 ? computeTintColor(level, state, pos, t) | 0xFF000000 : 0xFFFFFFFF);
            instance.setLightCoords(0xF000F0);
            output.put(x, y, z, quad, instance);
        }
    }
}
