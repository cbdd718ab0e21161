/*
 * Calls Clipping first and Enclosures second for every mob at the head of method_5958, so the
 * enclosure step sees whatever clipping has already changed.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.keeper.Clipping;
import com.torlevik.natureworkshop.keeper.Enclosures;

import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Before each mob's AI step, clipping and enclosures get to hold the mob back. */
@Mixin(class_1308.class)
public abstract class MobClippedFlightMixin {
    /**
     * Nothing is cancelled here; both hooks act only through their effects on the mob.
     */
    @Inject(method = "method_5958", at = @At("HEAD"))
    private void terrariums$keepUnderClippedHeight(CallbackInfo ci) {
        class_1308 mob = (class_1308) (Object) this;
        Clipping.beforeMove(mob);
        Enclosures.beforeMove(mob);
    }
}
