package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.keeper.Netting;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * A netted mob on the server only moves down: in the air it falls at least a little each
 * move, on the ground or in water it is held in place.
 */
@Mixin(class_1297.class)
public abstract class MobNettedMoveMixin {
    @ModifyVariable(method = "method_5784", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private class_243 terrariums$heldByNet(class_243 movement) {
        // This only applies on the server and only to mobs. Clients and other entities keep their
        // movement.
        if ((Object) this instanceof class_1308 mob && !mob.method_37908().field_9236 && Netting.netted(mob)) {
            // Horizontal movement is dropped. In the air the mob falls at least 0.25, so 0.4
            // becomes -0.25 while -0.6 stays -0.6. On ground or in water, upward movement becomes
            // 0.
            double down = !mob.method_24828() && !mob.method_5799()
                ? Math.min(-0.25, movement.field_1351)
                : Math.min(0, movement.field_1351);
            return new class_243(0, down, 0);
        }
        return movement;
    }
}
