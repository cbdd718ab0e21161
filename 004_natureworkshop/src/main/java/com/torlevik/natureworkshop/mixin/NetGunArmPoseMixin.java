/*
 * Lets the net gun override a player's arm pose: at the head of method_4210, NetGunClient.armPose
 * gets the player, the hand and the stack in that hand, and any pose it returns becomes the
 * result.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.keeper.client.NetGunClient;

import net.minecraft.class_1007;
import net.minecraft.class_1268;
import net.minecraft.class_572;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1007.class)
public abstract class NetGunArmPoseMixin {

    @Inject(method = "method_4210", at = @At("HEAD"), cancellable = true)
    private static void natureworkshop$netGun(class_742 player, class_1268 hand,
                                              CallbackInfoReturnable<class_572.class_573> cir) {
        class_572.class_573 pose = NetGunClient.armPose(player, hand, player.method_5998(hand));
        // A null pose keeps the normal result; setting a value returns early and skips the method
        // body.
        if (pose != null) cir.setReturnValue(pose);
    }
}
