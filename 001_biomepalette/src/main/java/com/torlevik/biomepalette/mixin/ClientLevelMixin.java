/*
 * Hooks both getBlockTint and calculateBlockTint, so the override applies whichever of the two is
 * called. Both go through biomepalette$tint: a non-null colour cancels the vanilla method and
 * becomes its return value, while null lets the vanilla lookup run unchanged. Whenever a forced
 * biome is present, it decides the colour.
 */
package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.client.BiomeStandIn;
import com.torlevik.biomepalette.client.TintBlending;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides the tint at {@code pos} with the forced {@link BiomeStandIn} biome, or otherwise with a
 * blended tint override when one exists.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    @Inject(method = "getBlockTint", at = @At("HEAD"), cancellable = true)
    private void biomepalette$applyTintOverride(BlockPos pos, ColorResolver resolver,
                                CallbackInfoReturnable<Integer> cir) {
        Integer color = biomepalette$tint(pos, resolver);
        if (color != null) {
            cir.setReturnValue(color);
        }
    }

    @Inject(method = "calculateBlockTint", at = @At("HEAD"), cancellable = true)
    private void biomepalette$applyTintOverrideToCalculation(BlockPos pos, ColorResolver resolver,
                                CallbackInfoReturnable<Integer> cir) {
        Integer color = biomepalette$tint(pos, resolver);
        if (color != null) {
            cir.setReturnValue(color);
        }
    }

    private static Integer biomepalette$tint(BlockPos pos, ColorResolver resolver) {
        Holder<Biome> forced = BiomeStandIn.forced();
        if (forced != null) {
            // The resolver is asked for the forced biome's colour at the position's x and z; y is
            // not passed.
            return resolver.getColor(forced.value(), pos.getX(), pos.getZ());
        }
        // A null here means no blended override exists for this position.
        return TintBlending.color(pos, resolver);
    }
}
