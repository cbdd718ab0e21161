/*
 * Passes a riding entity to EntityTicks after its own tick has run inside method_5842, matching
 * the per-entity hooks for the client and server worlds.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.platform.EntityTicks;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After the tick of an entity that is riding another. */
@Mixin(class_1297.class)
public abstract class EntityRideTickMixin {
    /**
     * Shift AFTER places the call just after method_5773 returns, so EntityTicks sees the state
     * after the tick.
     */
    @Inject(method = "method_5842", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_5773()V", shift = At.Shift.AFTER))
    private void natureworkshop$ticked(CallbackInfo ci) {
        EntityTicks.ticked((class_1297) (Object) this);
    }
}
