package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.keeper.Netting;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * A netted mob has no horizontal movement on the server and cannot rise;
 * off the ground and out of water it sinks by at least 0.25 per move.
 */
@Mixin(Entity.class)
public abstract class MobNettedMoveMixin {

	@ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private Vec3 terrariums$heldByNet(Vec3 movement) {
		// Only on the server, so client-side prediction is left unchanged.
		if ((Object) this instanceof Mob mob && !mob.level().isClientSide() && Netting.netted(mob)) {
			// On the ground or in water, any rise is cut and a fall is kept. In the air the mob
			// falls at least 0.25.
			double y = (mob.onGround() || mob.isInWater()) ? Math.min(0, movement.y) : Math.min(-0.25, movement.y);
			return new Vec3(0, y, 0);
		}
		return movement;
	}
}
