package com.torlevik.zoosigns.mixin;

import com.torlevik.zoosigns.client.CameraClient;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the camera's per-frame hook at the end of each game render. */
@Mixin(class_757.class)
public abstract class GameRendererMixin {
    /**
     * This is a tail injection, so the hook runs after each call of this render method finishes.
     * It receives none of the method's arguments.
     */
    @Inject(method = "method_3192(FJZ)V", at = @At("TAIL"))
    private void zoosigns$afterFrame(CallbackInfo ci) {
        CameraClient.onFrame();
    }
}
