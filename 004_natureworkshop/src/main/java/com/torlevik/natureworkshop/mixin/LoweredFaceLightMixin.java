/*
 * Runs at the end of the renderer's method_3364, after it has worked out a quad's shape and flags.
 * For a lowered block whose trim on that face is above zero, it sets flag bit 0, which makes the
 * face take its light from outside.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.trowel.LoweredBlock;

import java.util.BitSet;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_778;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A trimmed face of a lowered block is lit from outside the block. */
@Mixin(class_778.class)
public abstract class LoweredFaceLightMixin {
    @Inject(method = "method_3364", at = @At("TAIL"))
    private void terrariums$dugFaceLitFromOutside(
        class_1920 level, class_2680 state, class_2338 pos, int[] vertices, class_2350 face,
        float[] shape, BitSet flags, CallbackInfo ci
    ) {
        // trimsAt reads the trims for this position and state; trimOf picks the one for the face
        // being drawn.
        if (state.method_26204() instanceof LoweredBlock && LoweredBlock.trimOf(LoweredBlock.trimsAt(level, pos, state), face) > 0) {
            flags.set(0, true);
        }
    }
}
