/*
 * Draws the net gun in first person its own way. At the head of method_3228, a net gun stack is
 * passed to NetGunClient.handTransform inside a pushed pose. When that call reports a swing, the
 * item is drawn here and the original draw is cancelled.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.keeper.Keepers;
import com.torlevik.natureworkshop.keeper.client.NetGunClient;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class NetGunHandMixin {

    @Inject(method = "method_3228", at = @At("HEAD"), cancellable = true)
    private void natureworkshop$netGun(class_742 player, float partialTick, float pitch,
                                       class_1268 hand, float swing, class_1799 stack, float equip,
                                       class_4587 poseStack, class_4597 buffers, int light,
                                       CallbackInfo ci) {
        if (player.method_31550() || !stack.method_31574(Keepers.NET_GUN.get())) return;

        boolean main = hand == class_1268.field_5808;
        // The off hand uses the arm opposite the player's main arm.
        class_1306 arm = main ? player.method_6068() : player.method_6068().method_5928();
        // The pose is pushed on every path and popped before the cancel decision, so the pose
        // stack stays balanced.
        poseStack.method_22903();
        boolean swung = NetGunClient.handTransform(poseStack, arm, stack, partialTick, equip);
        if (swung) {
            // The right arm draws with field_4322 and the left with field_4321, and the flag
            // passed is true only for the left.
            boolean right = arm == class_1306.field_6183;
            ((class_759) (Object) this).method_3233(player, stack,
                right ? class_811.field_4322 : class_811.field_4321,
                !right, poseStack, buffers, light);
        }
        poseStack.method_22909();
        // Without a swing, the pop throws the transform away and the normal draw runs.
        if (swung) ci.cancel();
    }
}
