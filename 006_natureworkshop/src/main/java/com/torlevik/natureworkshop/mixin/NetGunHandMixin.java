package com.torlevik.natureworkshop.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlevik.natureworkshop.keeper.Keepers;
import com.torlevik.natureworkshop.keeper.client.NetGunClient;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the net gun in first person with its own hand transform. When the transform applies,
 * the held item is submitted in that pose and the vanilla arm-with-item render is skipped.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class NetGunHandMixin {

    /**
     * Runs at the head of the arm render and is cancellable, so the vanilla draw for this arm can
     * be skipped entirely.
     */
    @Inject(
        method = "submitArmWithItem",
        at = @At("HEAD"),
        cancellable = true
    )
    private void natureworkshop$netGun(
        PlayerRenderState playerState,
        FirstPersonHandsAndItemsRenderState state,
        float partialTicks,
        float xRot,
        InteractionHand hand,
        float attack,
        ItemStack itemStack,
        float inverseArmHeight,
        PoseStack poseStack,
        SubmitNodeCollector collector,
        int lightCoords,
        CallbackInfo ci
    ) {
        // Scoping, or any item other than the net gun, leaves the vanilla render untouched.
        if (state.isScoping || !itemStack.is((Item) Keepers.NET_GUN.get())) {
            return;
        }
        AvatarRenderState avatar = playerState.avatarRenderState;
        if (avatar == null) {
            return;
        }
        boolean main = hand == InteractionHand.MAIN_HAND;
        // The off hand is drawn on the side opposite the player's main arm.
        HumanoidArm arm = main ? avatar.mainArm : avatar.mainArm.getOpposite();
        // Push and pop bracket the transform so the pose stack stays balanced whether or not the
        // gun is drawn.
        poseStack.pushPose();
        boolean moved = NetGunClient.handTransform(poseStack, arm, itemStack, partialTicks, inverseArmHeight);
        if (moved) {
            // Submit the gun in the transformed pose, then skip the vanilla render for this arm.
            // Otherwise fall through and let vanilla draw the item as usual.
            (main ? state.mainHandRenderState : state.offHandRenderState)
                .submit(poseStack, collector, lightCoords, OverlayTexture.NO_OVERLAY, 0);
        }
        poseStack.popPose();
        // Cancel only after popPose, so the stack is restored before vanilla is skipped.
        if (moved) {
            ci.cancel();
        }
    }
}
