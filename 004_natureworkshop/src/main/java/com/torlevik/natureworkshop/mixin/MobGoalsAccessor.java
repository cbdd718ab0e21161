/*
 * Exposes a mob's goal selector so code outside the mob can read or change its goals.
 */
package com.torlevik.natureworkshop.mixin;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1308.class)
public interface MobGoalsAccessor {
    @Accessor("field_6201")
    class_1355 natureworkshop$goals();
}
