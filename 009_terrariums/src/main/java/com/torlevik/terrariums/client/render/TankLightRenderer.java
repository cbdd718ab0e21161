package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlevik.terrariums.block.entity.TankLightBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws a light's housing in its housing block's texture.
 */
public class TankLightRenderer extends LegacyBlockEntityRenderer<TankLightBlockEntity> {

  public TankLightRenderer(BlockEntityRendererProvider.Context ctx) {}

  @Override
  public void render(TankLightBlockEntity be, float partialTick, PoseStack pose,
                     MultiBufferSource buffers, int light, int overlay) {
    // May be null, and is resolved again on every frame.
    BlockState material = BlockTextureResolver.state(be.housingBlockId());
    // Nothing to draw without a housing block, or for a shaped light.
    if (material == null || be.shaped()) return;
    BlockSkinRenderer.renderLamp(material, pose, buffers, light);
  }
}
