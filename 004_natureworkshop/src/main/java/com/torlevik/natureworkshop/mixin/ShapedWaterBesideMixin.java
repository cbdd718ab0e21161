package com.torlevik.natureworkshop.mixin;

import com.torlevik.terrariums.world.ShapedWater;

import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes Terrariums' "is there water next door" question also answer yes when a neighbouring
 * column on the same level holds shaped-water pixels. Terrariums stays untouched, and it's
 * optional: if its classes ever move, the mixin stands down quietly.
 */
@Mixin(value = ShapedWater.class, remap = false)
public abstract class ShapedWaterBesideMixin {

    @Inject(method = "drawnOwnWay", at = @At("RETURN"), cancellable = true, require = 0)
    private static void natureworkshop$besideShaped(long pos, CallbackInfoReturnable<Boolean> cir) {
        // A true answer from Terrariums is kept as is, and an empty view skips the neighbour scan
        // entirely.
        if (cir.getReturnValueZ() || ShapedWater.VIEW.isEmpty()) return;
        int x = class_2338.method_10061(pos);
        int y = class_2338.method_10071(pos);
        int z = class_2338.method_10083(pos);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                // Zero only when both offsets are zero, so this checks the eight surrounding
                // columns on the same y and never the position itself.
                if ((dx | dz) == 0) continue;
                Integer code = ShapedWater.VIEW.get(class_2338.method_10064(x + dx, y, z + dz));
                // A neighbour counts only if it is in the view and holds at least one pixel.
                if (code != null && ShapedWater.pixelsOf(code) > 0) {
                    cir.setReturnValue(true);
                    return;
                }
            }
    }
}
