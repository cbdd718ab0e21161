package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.keeper.Keepers;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

public final class NetGunClient {
	private NetGunClient() {}

	/**
	 * Arm pose for the Net Gun: raised while it is being used from this hand, held otherwise.
	 * Returns {@code null} for any other item.
	 */
	@Nullable
	public static class_572.class_573 armPose(class_1309 entity, class_1268 hand, class_1799 stack) {
		// Only this exact item gets a custom pose. Null leaves the arm to other handlers.
		if (!stack.method_31574((class_1792) Keepers.NET_GUN.get())) return null;
		// Both conditions must hold, so while one hand is in use the other hand keeps the held
		// pose.
		boolean cast = entity.method_6115() && entity.method_6058() == hand;
		return cast ? class_572.class_573.field_3403 : class_572.class_573.field_3408;
	}

	/**
	 * First-person hand transform for the local player. Returns {@code false} when there is no
	 * player or nothing was applied, leaving vanilla to draw the hand.
	 */
	public static boolean handTransform(class_4587 pose, class_1306 arm, class_1799 stack, float partialTick, float equipProgress) {
		class_746 player = class_310.method_1551().field_1724;
		// Short-circuits, so transform never receives a null player.
		return player != null && NetGunHand.transform(pose, player, arm, stack, partialTick, equipProgress);
	}
}
