/*
 * Lets ClippedPlants veto random ticks. Before any block state runs its random tick on the server,
 * the clipped-plant record for that level is asked whether this position and state should be
 * stopped.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.clippers.ClippedPlants;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Hooked on the block state rather than on each block, so every block's random tick passes here.
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateRandomTickMixin {
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void terrariums$clipped(ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
        if (ClippedPlants.of(level).stops(pos, (BlockState) (Object) this)) {
            // Cancelling at the head skips the block's own random tick entirely for this call.
            // Otherwise the tick runs as usual.
            ci.cancel();
        }
    }
}
