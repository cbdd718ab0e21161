/*
 * On each server AI step, a mob goes first to Clipping and then to Enclosures, before the step's
 * own logic runs.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.keeper.Clipping;
import com.torlevik.natureworkshop.keeper.Enclosures;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies clipping and enclosure limits before each server AI step. */
@Mixin(Mob.class)
public abstract class MobClippedFlightMixin {

	@Inject(method = "customServerAiStep", at = @At("HEAD"))
	private void terrariums$keepUnderClippedHeight(CallbackInfo ci) {
		// The double cast through Object is needed because the mixin class does not extend Mob; at
		// run time this is the Mob.
		Clipping.beforeMove((Mob) (Object) this);
		Enclosures.beforeMove((Mob) (Object) this);
	}
}
