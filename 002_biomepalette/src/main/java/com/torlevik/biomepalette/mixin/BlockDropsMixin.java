package com.torlevik.biomepalette.mixin;

import com.torlevik.biomepalette.loot.TintedDropModifier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_4970;
import net.minecraft.class_8567;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the drops of a tinted block honour its tint, by recolouring the stacks a block state
 * drops at the loot origin.
 */
@Mixin(class_4970.class_4971.class)
public abstract class BlockDropsMixin {

    @Inject(method = "method_26189", at = @At("RETURN"), cancellable = true)
    private void biomepalette$recolor(class_8567.class_8568 params,
            CallbackInfoReturnable<List<class_1799>> cir) {
        class_243 origin = params.method_51876(class_181.field_24424);
        // Loot without an origin has no block position to read a tint from, so the drops are left
        // alone.
        if (origin == null) {
            return; // no origin — nothing to look up
        }
        // The drops are copied into a new list because TintedDropModifier edits the list in place.
        // The origin is converted to a block position for the tint lookup.
        cir.setReturnValue(TintedDropModifier.apply(
                new ArrayList<>(cir.getReturnValue()),
                params.method_51870(), class_2338.method_49638(origin), (class_2680) (Object) this));
    }
}
