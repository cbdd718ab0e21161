/*
 * Runs ShapedWaterEvents.levelChanged at the head of class_310's method_1481, so it fires on every
 * call to that method before its own body runs, whatever class_638 is passed.
 */
package com.torlevik.terrariums.mixin;

import com.torlevik.terrariums.event.ShapedWaterEvents;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class ClientLevelChangeMixin {
    @Inject(method = "method_1481", at = @At("HEAD"))
    private void terrariums$levelChanged(class_638 level, CallbackInfo ci) {
        ShapedWaterEvents.levelChanged();
    }
}
