/*
 * Cancels a block's random tick before any of its effects run whenever ClippedPlants for that
 * server level reports the position and state as stopped.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.clippers.ClippedPlants;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Hooked on the block state rather than on each block, so every block's random tick passes here.
@Mixin(class_4970.class_4971.class)
public abstract class BlockStateRandomTickMixin {
    @Inject(method = "method_26199", at = @At("HEAD"), cancellable = true)
    private void terrariums$clipped(class_3218 level, class_2338 pos, class_5819 random, CallbackInfo ci) {
        // The mixin instance is the ticking block state itself, hence the double cast.
        if (ClippedPlants.of(level).stops(pos, (class_2680) (Object) this)) {
            ci.cancel();
        }
    }
}
