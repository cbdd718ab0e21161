package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.keeper.Breeding;

import net.minecraft.class_1341;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Foxes breed through their own breed goal, which creates the baby itself, so the same
 * breeding check is applied here.
 */
@Mixin(targets = "net/minecraft/class_4019$class_4024")
public abstract class FoxBreedingMixin {
    @Inject(method = "method_6249", at = @At("HEAD"), cancellable = true)
    private void natureworkshop$mayBreed(CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not the target type when
        // compiled. The fox goal is a class_1341, which BreedGoalAccessor targets.
        BreedGoalAccessor goal = (BreedGoalAccessor) (class_1341) (Object) this;
        if (!Breeding.allowBaby(goal.natureworkshop$animal(), goal.natureworkshop$partner())) {
            ci.cancel();
        }
    }
}
