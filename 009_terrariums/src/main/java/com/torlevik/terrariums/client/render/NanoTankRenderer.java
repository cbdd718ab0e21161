package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlevik.terrariums.block.NanoTankBlock;
import com.torlevik.terrariums.block.entity.NanoTankBlockEntity;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Renders a nano tank's occupants as full tanks scaled down into their slots: each occupied slot is drawn
 * by a {@link TerrariumRenderer}, moved to the slot's position and scaled by its scale factor.
 */
public class NanoTankRenderer extends LegacyBlockEntityRenderer<NanoTankBlockEntity> {
    private final TerrariumRenderer tanks;

    public NanoTankRenderer(BlockEntityRendererProvider.Context context) {
        this.tanks = new TerrariumRenderer(context);
    }

    @Override
    public void render(NanoTankBlockEntity nano, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        int n = nano.count();
        for (int i = 0; i < n; i++) {
            TerrariumBlockEntity tank = nano.existing(i);
            // Empty slots, and tanks whose client blocks have not arrived yet, are skipped.
            if (tank == null || tank.clientBlocks == null) continue;
            // at[0] and at[1] are the slot's x and z in pixels, and at[2] is its size in
            // sixteenths. For example, at[2] = 8 draws the tank at half scale.
            float[] at = NanoTankBlock.slot(n, i);
            // Each slot gets its own push and pop so its translate and scale do not carry over to
            // the next slot.
            pose.pushPose();
            // slot position, a hair above the base, then scaled down
            pose.translate(at[0] / 16f, 0.03125f, at[1] / 16f);
            float s = at[2] / 16f;
            pose.scale(s, s, s);
            tanks.renderNow(tank, partialTick, pose, buffers, packedLight, packedOverlay);
            pose.popPose();
        }
    }
}
