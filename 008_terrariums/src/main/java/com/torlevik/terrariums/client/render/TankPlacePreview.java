/*
 * Draws per-block outlines during the custom geometry submission event, showing where a
 * multi-block tank item would be placed. It looks for a TankItem in the main hand, then the off
 * hand. It skips single-cell tanks, a hidden HUD and any aim that is not at a block. The target
 * cell, rotation and anchor come from TankItem helpers, and each footprint cell's colour depends
 * on whether the whole tank fits and whether that cell is free.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlevik.terrariums.item.TankItem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

public final class TankPlacePreview {
    private TankPlacePreview() {}

    public static void onSubmitGeometry(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null || mc.player == null || mc.gui.hud.isHidden()) {
            return;
        }

        ItemStack held = mc.player.getMainHandItem();

        if (!(held.getItem() instanceof TankItem)) {
            held = mc.player.getOffhandItem();

            if (!(held.getItem() instanceof TankItem)) {
                return;
            }
        }

        List<Vec3i> offs = TankItem.offsets(held);

        // Zero or one offset means nothing is outlined.
        if (offs.size() <= 1) {
            return;
        }

        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos clicked = hit.getBlockPos();

            // A replaceable clicked block is itself the target; otherwise the neighbour on the hit
            // face is used.
            if (!mc.level.getBlockState(clicked).canBeReplaced()) {
                clicked = clicked.relative(hit.getDirection());
            }

            // turns is computed first because both anchorFor and fits take it, so the outline
            // follows the rotated footprint.
            int turns = TankItem.turnsFor(held, mc.player.getDirection());

            BlockPos anchor = TankItem.anchorFor(held, clicked, mc.player.getDirection(), turns);

            boolean fits = TankItem.fits(mc.level, held, anchor, turns);

            Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;

            PoseStack pose = event.getPoseStack();

            // Green outline when the whole tank fits, red otherwise; blocked cells are always red.
            int ok = fits ? 0xD959F259 : 0xD9F24059;
            int blocked = 0xD9F24059;

            for (BlockPos p : TankItem.footprint(held, anchor, turns)) {
                // Each cell is checked on its own, so even when fits is true, one occupied cell
                // still shows the blocked colour.
                boolean bad = !mc.level.getBlockState(p).canBeReplaced();

                pose.pushPose();
                // Positions are made relative to the camera before the unit block shape is
                // outlined at that cell.
                pose.translate(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z);

                event.getSubmitNodeCollector().submitShapeOutline(pose, Shapes.block(), RenderTypes.lines(), bad ? blocked : ok, 2.0f, false);

                pose.popPose();
            }
        }
    }
}
