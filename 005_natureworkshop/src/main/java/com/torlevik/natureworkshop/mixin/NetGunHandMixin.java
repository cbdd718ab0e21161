/*
 * Intercepts the first-person arm-and-item draw for the net gun. When NetGunClient accepts the
 * hand transform, the item is drawn with that transform and the vanilla draw is cancelled;
 * otherwise vanilla rendering runs unchanged.
 */
package com.torlevik.natureworkshop.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torlevik.natureworkshop.keeper.Keepers;
import com.torlevik.natureworkshop.keeper.client.NetGunClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the net gun in first person with its own hand transform, replacing the vanilla
 * arm rendering when that transform applies.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class NetGunHandMixin {

	@Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
	private void natureworkshop$netGun(AbstractClientPlayer player, float partialTick, float pitch,
			InteractionHand hand, float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack,
			SubmitNodeCollector nodes, int packedLight, CallbackInfo ci) {
		// Scoping, or any other item, falls through to vanilla rendering untouched.
		if (player.isScoping() || !stack.is(Keepers.NET_GUN.get())) {
			return;
		}
		boolean mainHand = hand == InteractionHand.MAIN_HAND;
		// The off hand takes the arm opposite the main arm, so a left-handed player's off-hand gun
		// sits on the right.
		HumanoidArm side = mainHand ? player.getMainArm() : player.getMainArm().getOpposite();
		poseStack.pushPose();
		boolean held = NetGunClient.handTransform(poseStack, side, stack, partialTick, equipProgress);
		if (held) {
			((ItemInHandRenderer) (Object) this).renderItem(player, stack,
					side == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
					: ItemDisplayContext.FIRST_PERSON_LEFT_HAND, poseStack, nodes, packedLight);
		}
		// Popped whether or not the gun was drawn, so a transform applied by a rejected
		// handTransform never reaches later draws.
		poseStack.popPose();
		// Cancelled only after the pose is restored, and only when the gun was drawn here.
		if (held) {
			ci.cancel();
		}
	}
}
