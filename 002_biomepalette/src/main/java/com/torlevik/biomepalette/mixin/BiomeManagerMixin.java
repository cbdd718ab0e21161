/*
 * Hooks the biome manager's per-position lookup at its head and asks BiomeStandIn for a
 * replacement holder; when one comes back it is returned and the normal lookup is skipped,
 * otherwise the original code runs unchanged.
 */
package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.client.BiomeStandIn;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_4543;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link BiomeStandIn} substitute the biome the biome manager returns for a position.
 */
@Mixin(class_4543.class)
public abstract class BiomeManagerMixin {

    /**
     * cancellable is needed because setReturnValue is called below.
     */
    @Inject(method = "method_22393", at = @At("HEAD"), cancellable = true)
    private void biomepalette$standIn(class_2338 pos,
            CallbackInfoReturnable<class_6880<class_1959>> cir) {
        // The cast through Object makes this mixin instance usable as the biome manager it is
        // applied to.
        class_6880<class_1959> replacement = BiomeStandIn.biomeFor((class_4543) (Object) this, pos);
        if (replacement != null) {
            cir.setReturnValue(replacement);
        }
    }
}
