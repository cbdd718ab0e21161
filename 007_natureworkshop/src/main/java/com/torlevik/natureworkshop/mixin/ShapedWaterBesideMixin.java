package com.torlevik.natureworkshop.mixin;

import com.torlevik.terrariums.world.ShapedWater;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Counts a position as drawn its own way when one of its eight horizontal
 * neighbours is shaped water with pixels.
 *
 * <p>{@code require=0}: if the target is missing, the injection is skipped.
 */
@Mixin(value = ShapedWater.class, remap = false)
public abstract class ShapedWaterBesideMixin {

	@Inject(method = "drawnOwnWay", at = @At("RETURN"), cancellable = true, require = 0)
	private static void natureworkshop$besideShaped(long pos, CallbackInfoReturnable<Boolean> cir) {
		// Skip the neighbour scan when the target already said yes or no shaped water is known.
		if (cir.getReturnValueZ() || ShapedWater.VIEW.isEmpty()) {
			return;
		}
		int x = BlockPos.getX(pos), y = BlockPos.getY(pos), z = BlockPos.getZ(pos);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				// Skip the position itself. Only the eight neighbours on the same y count.
				if ((dx | dz) == 0) {
					continue;
				}
				Integer code = ShapedWater.VIEW.get(BlockPos.asLong(x + dx, y, z + dz));
				// An entry with zero pixels does not count. The first neighbour with pixels
				// decides.
				if (code != null && ShapedWater.pixelsOf(code) > 0) {
					cir.setReturnValue(true);
					return;
				}
			}
		}
	}
}
