/*
 * Checks the pair at the very head of method_24650, so a refusal cancels before anything in that
 * method takes effect.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.keeper.Breeding;

import net.minecraft.class_1429;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Refuses the baby from a breeding pair when Breeding does not allow it. */
@Mixin(class_1429.class)
public abstract class BreedingMixin {
    @Inject(method = "method_24650", at = @At("HEAD"), cancellable = true)
    private void natureworkshop$mayBreed(class_3218 level, class_1429 partner, CallbackInfo ci) {
        // This animal is the one method_24650 was called on; its partner arrives as the argument.
        if (!Breeding.allowBaby((class_1429) (Object) this, partner)) {
            ci.cancel();
        }
    }
}
