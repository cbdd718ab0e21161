package com.torlevik.biomepalette.mixin.compat;

import com.torlevik.biomepalette.client.ClientTintStore;
import com.torlevik.biomepalette.client.SodiumFlatTint;

import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the position of the block whose colours Sodium is blending, so tint lookups
 * made during the blend use that block's paint. Parameters other than the position are
 * taken as Object, since this mixin never inspects them.
 */
@Pseudo
@Mixin(targets = "me/jellysquid/mods/sodium/client/model/quad/blender/BlendedColorProvider", remap = false)
public class SodiumBlendedColorProviderMixin {

    /**
     * The blend is only recorded when some paint exists, so unpainted worlds take no extra path
     * during meshing.
     */
    @Inject(method = "getColors", at = @At("HEAD"), remap = false, require = 1)
    private void biomepalette$beginFlatTint(@Coerce Object slice, class_2338 pos, Object state,
                                  @Coerce Object quad, int[] output, CallbackInfo ci) {
        if (!ClientTintStore.hasAny()) {
            return;
        }
        SodiumFlatTint.enterBlend(pos);
    }

    @Inject(method = "getColors", at = @At("RETURN"), remap = false, require = 1)
    private void biomepalette$endFlatTint(@Coerce Object slice, class_2338 pos, Object state,
                                @Coerce Object quad, int[] output, CallbackInfo ci) {
        // Always called, even when the head injection skipped enterBlend, so exitBlend has to
        // accept a call without a matching enter.
        SodiumFlatTint.exitBlend();
    }
}
