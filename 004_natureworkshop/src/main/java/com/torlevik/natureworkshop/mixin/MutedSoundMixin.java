/*
 * Cancels playback at the head of method_4854 whenever ZooClient.muted reports the sound, so
 * nothing further in that method runs for it.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.zoo.client.ZooClient;

import net.minecraft.class_1113;
import net.minecraft.class_1140;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sounds that ZooClient has muted are never played. */
@Mixin(class_1140.class)
public abstract class MutedSoundMixin {
    @Inject(method = "method_4854", at = @At("HEAD"), cancellable = true)
    private void natureworkshop$muted(class_1113 sound, CallbackInfo ci) {
        if (ZooClient.muted(sound)) {
            ci.cancel();
        }
    }
}
