/*
 * Applies the same HEAD override as the biome colour cache hook to WorldSlice's tint query: a
 * non-null colour from TintBlending cancels the original method and becomes its return value.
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
 * Ensures direct Sodium tint queries also receive painted colour. Both the named and
 * the intermediary method name are targeted.
 */
@Pseudo
@Mixin(targets = "me/jellysquid/mods/sodium/client/world/WorldSlice", remap = false)
public class SodiumWorldSliceTintMixin {

    @Inject(method = {"getBlockTint", "method_23752"}, at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void biomepalette$applyTintOverride(class_2338 pos, class_6539 resolver, CallbackInfoReturnable<Integer> cir) {
        class_2338 blended = SodiumFlatTint.position();
        // While SodiumFlatTint holds a blend position it takes precedence over pos, so lookups
        // made during a blend all read the blended block's paint.
        Integer color = TintBlending.color(blended == null ? pos : blended, resolver);
        if (color != null) {
            cir.setReturnValue(color);
        }
    }
}
