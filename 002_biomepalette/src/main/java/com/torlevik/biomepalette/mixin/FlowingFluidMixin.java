package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.BPConfig;
import com.torlevik.biomepalette.tint.ServerTintStore;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3609;
import net.minecraft.class_3610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a fluid spreads into a block position, that position takes the tint of the position the
 * flow came from, or loses its stale tint if the source is untinted. Server-only and gated on
 * the {@code tintFlowingWater} config.
 */
@Mixin(class_3609.class)
public abstract class FlowingFluidMixin {

    @Inject(method = "method_15745", at = @At("HEAD"))
    private void biomepalette$inheritTint(class_1936 world, class_2338 pos, class_2680 blockState,
            class_2350 direction, class_3610 fluidState, CallbackInfo ci) {
        if (!(world instanceof class_3218 level)
                || !BPConfig.CONFIG.tintFlowingWater.get()) {
            return;
        }
        ServerTintStore store = ServerTintStore.get(level);
        // With no tints anywhere in this level, each spread skips the lookups entirely.
        if (store.isEmpty()) {
            return;
        }

        // The flow arrives from the side opposite direction, so stepping back one block finds the
        // position it spread from.
        class_2338 source = pos.method_10093(direction.method_10153());
        class_2960 sourceTint = store.get(source);
        if (sourceTint != null) {
            // The blend is copied from the source as well, so the spread fluid matches its
            // origin's colour.
            store.set(pos, sourceTint, store.blendAt(source));
        } else if (store.get(pos) != null) {
            // Nothing tinted behind the flow: clear the stale tint here.
            store.set(pos, null);
        }
    }
}
