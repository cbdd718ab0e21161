/*
 * Lets BiomeStandIn override biome lookups: before the biome manager resolves a position,
 * BiomeStandIn is asked for a replacement.
 */
package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.client.BiomeStandIn;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link BiomeStandIn} substitute the biome the biome manager returns for a position.
 */
@Mixin(BiomeManager.class)
public abstract class BiomeManagerMixin {

    @Inject(method = "getBiome", at = @At("HEAD"), cancellable = true)
    private void biomepalette$standIn(BlockPos pos,
            CallbackInfoReturnable<Holder<Biome>> cir) {
        // The cast goes through Object because, to the compiler, the mixin class is not itself a
        // BiomeManager.
        Holder<Biome> replacement = BiomeStandIn.biomeFor((BiomeManager) (Object) this, pos);
        // A null answer lets the normal lookup run. Any other holder cancels that lookup and
        // becomes the returned biome.
        if (replacement != null) {
            cir.setReturnValue(replacement);
        }
    }
}
