package com.torlevik.natureworkshop.keeper.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/**
 * First-person placement of the net gun while it is being aimed.
 */
public final class NetGunHand {

    private NetGunHand() {}

    /**
     * Returns true only when it has positioned the gun itself. The stack is compared by reference,
     * so only the exact stack in use gets the aiming placement.
     */
    public static boolean transform(PoseStack pose, LocalPlayer player, HumanoidArm arm,
                                    ItemStack stack, float partial, float equip) {
        // Only while the gun is in use; everything else is left to vanilla.
        if (!player.isUsingItem() || player.getUseItem() != stack
                || player.getUseItemRemainingTicks() <= 0) {
            return false;
        }

        // Mirrors the x offsets and the yaw for the left arm.
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;

        // Eases from 0 to 1 over the first 8 ticks of use.
        float used = player.getTicksUsingItem() + partial;
        float f = Math.min(1.0F, used / 8.0F);
        // Smoothstep of f: f = 0.25 gives e ≈ 0.16, f = 0.5 gives 0.5, f = 1 gives 1.
        float e = f * f * (3.0F - 2.0F * f);

        // Base position of the held gun, lowered by the equip progress.
        pose.translate(0.56F * side, -0.52F + equip * -0.6F, -0.72F);

        // Then bring it in toward the centre, lift it, and turn it to sight.
        pose.translate(-0.26F * side * e, 0.11F * e, 0.18F * e);
        pose.mulPose(Axis.YP.rotationDegrees(7.0F * side * e));

        // A slight bob once fully raised, fading in.
        if (f >= 1.0F) {
            float held = used - 8.0F;
            // Bob strength ramps from 0 to full over about 6.7 ticks (1 / 0.15); the sine repeats
            // about every 4.8 ticks, at most 0.005 blocks high.
            float peg = Math.min(1.0F, held * 0.15F);
            pose.translate(0.0F, Mth.sin(held * 1.3F) * 0.005F * peg, 0.0F);
        }
        return true;
    }
}
