/*
 * Brackets ModelBlockRenderer.computeTintColor. At its head, BiomeStandIn.colouring receives the
 * block position when one is given; at its return, doneColouring is called. BiomeStandIn is
 * therefore told of a position only while that colour is computed.
 */
package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.client.BiomeStandIn;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tells {@link BiomeStandIn} which position a block tint is being computed for. */
@Mixin(ModelBlockRenderer.class)
public abstract class TintColouringMixin {

    @Inject(method = "computeTintColor", at = @At("HEAD"))
    private void biomepalette$colouring(BlockAndTintGetter level, BlockState state, BlockPos pos,
                                        int tintIndex, CallbackInfoReturnable<Integer> cir) {
        // A null position skips colouring, but doneColouring still runs at the return.
        if (pos != null) {
            BiomeStandIn.colouring(pos);
        }
    }

    @Inject(method = "computeTintColor", at = @At("RETURN"))
    private void biomepalette$doneColouring(BlockAndTintGetter level, BlockState state, BlockPos pos,
                                        int tintIndex, CallbackInfoReturnable<Integer> cir) {
        // This runs on every normal return, including calls where colouring was skipped because
        // the position was null.
        BiomeStandIn.doneColouring();
    }
}
