/*
 * Forwards each server-world entity to EntityTicks right after method_5773 returns inside
 * method_18762, so the shared handler sees the state after the tick.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.platform.EntityTicks;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After each entity tick in a server world. */
@Mixin(class_3218.class)
public abstract class EntityTickServerMixin {
    /**
     * The entity is the argument that method_18762 was called with and was ticking.
     */
    @Inject(method = "method_18762", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_5773()V", shift = At.Shift.AFTER))
    private void natureworkshop$ticked(class_1297 entity, CallbackInfo ci) {
        EntityTicks.ticked(entity);
    }
}
