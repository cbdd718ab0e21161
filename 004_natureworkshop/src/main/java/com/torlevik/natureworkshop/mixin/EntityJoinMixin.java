package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.platform.EntityJoins;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Entities being added to a server world pass through here; a refused one is never added. */
@Mixin(class_3218.class)
public abstract class EntityJoinMixin {
    @Inject(method = "method_14175", at = @At("HEAD"), cancellable = true)
    private void natureworkshop$mayJoin(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        if (!EntityJoins.allowed(entity, (class_3218) (Object) this)) {
            // Setting a return value cancels the call, so the caller gets false, the same answer
            // as for an entity that was not added.
            cir.setReturnValue(false);
        }
    }
}
