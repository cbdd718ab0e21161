package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.client.BiomeStandIn;
import com.torlevik.biomepalette.client.TintBlending;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_638;
import net.minecraft.class_6539;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the client level's biome-colour lookups to apply client-side tint overrides: a forced
 * stand-in biome first, then {@link TintBlending}.
 */
@Mixin(class_638.class)
public abstract class ClientLevelMixin {

    @Inject(method = "method_23752", at = @At("HEAD"), cancellable = true)
    private void biomepalette$applyTintOverride(class_2338 pos, class_6539 colorResolver,
            CallbackInfoReturnable<Integer> cir) {
        Integer color = biomepalette$tint(pos, colorResolver);
        // Null means no override, and the normal colour lookup runs.
        if (color != null) {
            cir.setReturnValue(color);
        }
    }

    // The uncached colour calculation, overridden the same way.
    @Inject(method = "method_23780", at = @At("HEAD"), cancellable = true)
    private void biomepalette$applyTintOverrideToCalculation(class_2338 pos, class_6539 colorResolver,
            CallbackInfoReturnable<Integer> cir) {
        Integer color = biomepalette$tint(pos, colorResolver);
        if (color != null) {
            cir.setReturnValue(color);
        }
    }

    /**
     * Both hooks share this, so the cached and uncached colour paths give the same override.
     */
    private static Integer biomepalette$tint(class_2338 pos, class_6539 colorResolver) {
        // A forced stand-in biome wins: its raw colour at the pos, no blending.
        class_6880<class_1959> forced = BiomeStandIn.forced();
        if (forced != null) {
            // The forced biome's colour is read at the block's x and z only, and y is not passed.
            return colorResolver.getColor(forced.comp_349(), pos.method_10263(), pos.method_10260());
        }
        return TintBlending.color(pos, colorResolver);
    }
}
