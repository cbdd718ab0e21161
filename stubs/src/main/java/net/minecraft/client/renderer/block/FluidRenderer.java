// Stand-in for Minecraft's FluidRenderer (not served here): meshes a fluid block's top surface at its height into the buffer of the model's layer (or lets a custom renderer do it).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class FluidRenderer {
    @FunctionalInterface
    public interface Output {
        VertexConsumer getBuilder(ChunkSectionLayer layer);
    }

    private final FluidStateModelSet models;

    public FluidRenderer(FluidStateModelSet models) { this.models = models; }

    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState blockState,
            FluidState fluidState) {
        FluidModel model = models.get(fluidState);
        if (model == null || fluidState.isEmpty()) return;
        if (model.customRenderer() != null
                && model.customRenderer().renderFluid(this, fluidState, level, pos, output, blockState)) return;
        int tint = model.fluidTintSource() == null ? -1
                : model.fluidTintSource().colorInWorld(fluidState, blockState, level, pos);
        float h = fluidState.getHeight(level, pos);
        TextureAtlasSprite s = model.stillMaterial().sprite();
        VertexConsumer out = output.getBuilder(model.layer());
        float x = pos.getX() & 15, y = pos.getY() & 15, z = pos.getZ() & 15;
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (float[] c : corners)
            out.addVertex(x + c[0], y + h, z + c[1], tint, s.getU(c[0]), s.getV(c[1]), OverlayTexture.NO_OVERLAY,
                    0xF000F0, 0, 1, 0);
    }
}
