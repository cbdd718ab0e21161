package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.BPConfig;
import com.torlevik.biomepalette.tint.ServerTintStore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flowing fluid inherits the tint of the block that feeds it: fluid spreading from a tinted block
 * takes that biome's colour, and fluid spreading from an untinted block clears any tint.
 */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    /**
     * Runs before the fluid is placed, so the tint is in the store when the new block appears.
     */
    @Inject(method = "spreadTo", at = @At("HEAD"))
    private void biomepalette$inheritTint(LevelAccessor level, BlockPos pos, BlockState blockState,
                                          Direction direction, FluidState fluidState, CallbackInfo ci) {
        if (!(level instanceof ServerLevel serverLevel) || !BPConfig.CONFIG.tintFlowingWater.get()) {
            return;
        }
        ServerTintStore store = ServerTintStore.get(serverLevel);
        // An empty store means nothing can be inherited or cleared, so neighbour lookups are
        // skipped.
        if (store.isEmpty()) {
            return;
        }
        // The opposite of the spread direction is the block the fluid flows from.
        Identifier source = store.get(pos.relative(direction.getOpposite()));
        if (source != null) {
            // the spread block takes the source block's tint and blend
            store.set(pos, source, store.blendAt(pos.relative(direction.getOpposite())));
        } else if (store.get(pos) != null) {
            store.set(pos, null);
        }
    }
}
