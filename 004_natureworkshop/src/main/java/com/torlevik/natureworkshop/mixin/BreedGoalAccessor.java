/*
 * Exposes a breed goal's own animal and its chosen partner, which FoxBreedingMixin reads to run
 * the breeding check.
 */
package com.torlevik.natureworkshop.mixin;

import net.minecraft.class_1341;
import net.minecraft.class_1429;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1341.class)
public interface BreedGoalAccessor {
    @Accessor("field_6404")
    class_1429 natureworkshop$animal();

    @Accessor("field_6406")
    class_1429 natureworkshop$partner();
}
