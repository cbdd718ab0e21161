package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.tint.ServerTintStore;

import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A block placed from an item must not inherit whatever colour its position had before, so a
 * successful placement clears the tint stored there.
 */
@Mixin(class_1747.class)
public abstract class BlockPlacementMixin {

    @Inject(method = "method_7708", at = @At("RETURN"))
    private void biomepalette$clearOrdinaryPlacement(class_1750 context, class_2680 state,
            CallbackInfoReturnable<Boolean> cir) {
        // Only a successful placement in a server level touches the store. Failed placements and
        // client levels leave tints as they are.
        if (!cir.getReturnValueZ() || !(context.method_8045() instanceof class_3218 level)) {
            return;
        }
        if (!state.method_26227().method_15769()) {
            // A placed block holding a fluid keeps the tint already at its position.
            return;
        }
        // Setting null removes the stored tint, so the new block starts untinted.
        ServerTintStore.get(level).set(context.method_8037(), null);
    }
}
