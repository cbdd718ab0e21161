/*
 * Intercepts the cache's getColor at its head and returns the colour from TintBlending when there
 * is one, skipping the cache's own computation. The lookup position comes from SodiumFlatTint,
 * which the blended colour provider hook sets for the length of a blend. Outside a blend the
 * query's own x, y, z are used.
 */
package com.torlevik.biomepalette.mixin.compat;

import com.torlevik.biomepalette.client.SodiumFlatTint;
import com.torlevik.biomepalette.client.TintBlending;

import net.minecraft.class_2338;
import net.minecraft.class_6539;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies painted colour to Sodium's cached biome-colour lookups. While a blend is
 * in progress, the blended block's position is used instead of the queried one.
 */
@Pseudo
@Mixin(targets = "me/jellysquid/mods/sodium/client/world/biome/BiomeColorCache", remap = false)
public class SodiumBiomeColorCacheMixin {

    @Inject(
            method = {
                    "getColor(Lnet/minecraft/class_6539;III)I",
                    "getColor(Lnet/minecraft/class_6539;III)I"
            },
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void biomepalette$applyTintOverride(class_6539 resolver, int x, int y, int z, CallbackInfoReturnable<Integer> cir) {
        class_2338 pos = SodiumFlatTint.position();
        // A null from TintBlending means no paint applies here, so the cache's normal result
        // stands.
        Integer color = TintBlending.color(pos == null ? new class_2338(x, y, z) : pos, resolver);
        if (color != null) {
            cir.setReturnValue(color);
        }
    }
}
