/*
 * Two injections into method_14266 bracket the break: the HEAD hook remembers what stood at pos,
 * and the RETURN hook acts on that value only when the method returned true. Both hooks share the
 * biomepalette$broken field, so they rely on running in pairs for one call at a time.
 */
package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.tint.ServerTintStore;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3225;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Clears the stored paint of a block a player breaks, and of the other half
 * when the block is one half of a two-block-tall block.
 */
@Mixin(class_3225.class)
public abstract class PlayerBreakMixin {

    @Shadow
    protected class_3218 field_14007;

    @Unique
    private class_2680 biomepalette$broken;

    @Inject(method = "method_14266", at = @At("HEAD"))
    private void biomepalette$rememberBroken(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        // Read at HEAD so the value kept is the one present before method_14266 does any work.
        biomepalette$broken = field_14007.method_8320(pos);
    }

    @Inject(method = "method_14266", at = @At("RETURN"))
    private void biomepalette$clearBroken(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        class_2680 was = biomepalette$broken;
        // Cleared on every exit, failed breaks included, so a stale value never carries into the
        // next call.
        biomepalette$broken = null;
        if (!cir.getReturnValueZ()) {
            return;
        }
        ServerTintStore store = ServerTintStore.get(field_14007);
        store.set(pos, null);
        // When the remembered value has this property, field_12607 selects pos.method_10084() and
        // any other value selects pos.method_10074(), so the other half's paint is cleared as
        // well.
        if (was != null && was.method_28498(class_2741.field_12533)) {
            store.set(was.method_11654(class_2741.field_12533) == class_2756.field_12607 ? pos.method_10084() : pos.method_10074(), null);
        }
    }
}
