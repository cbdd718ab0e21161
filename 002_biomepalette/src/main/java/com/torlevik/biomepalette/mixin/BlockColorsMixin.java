package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.client.BiomeStandIn;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the scope of a block colour lookup for {@link BiomeStandIn}: colouring starts at the
 * head of the lookup and ends when it returns.
 */
@Mixin(class_324.class)
public abstract class BlockColorsMixin {

    /**
     * The full descriptor pins the overload taking state, level, position and tint index and
     * returning an int colour.
     */
    @Inject(method = "method_1697(Lnet/minecraft/class_2680;Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;I)I",
            at = @At("HEAD"))
    private void biomepalette$colouring(class_2680 state, class_1920 level,
            class_2338 pos, int tintIndex, CallbackInfoReturnable<Integer> cir) {
        // A lookup without a position opens no scope.
        if (pos != null) {
            BiomeStandIn.colouring(pos);
        }
    }

    @Inject(method = "method_1697(Lnet/minecraft/class_2680;Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;I)I",
            at = @At("RETURN"))
    private void biomepalette$doneColouring(class_2680 state, class_1920 level,
            class_2338 pos, int tintIndex, CallbackInfoReturnable<Integer> cir) {
        // This runs even when pos was null and colouring was never called.
        BiomeStandIn.doneColouring();
    }
}
