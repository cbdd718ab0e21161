/*
 * Reports each mob to Sightings.onSpawn, with its level and spawn type, at the start of
 * method_5943 on class_1308. The hook cannot cancel and does not touch the arguments or the
 * result.
 */
package com.torlevik.natureworkshop.mixin;

import com.torlevik.natureworkshop.zoo.Sightings;

import net.minecraft.class_1266;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_2487;
import net.minecraft.class_3730;
import net.minecraft.class_5425;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Every mob that finishes spawning passes through here, so this is where sightings are reported. */
@Mixin(class_1308.class)
public abstract class SightingsMixin {

    @Inject(method = "method_5943", at = @At("HEAD"))
    private void natureworkshop$seen(class_5425 level, class_1266 difficulty,
        class_3730 spawnType, @Nullable class_1315 groupData, @Nullable class_2487 tag,
        CallbackInfoReturnable<class_1315> cir) {
        // The cast goes through Object because the mixin class is not a class_1308 at compile
        // time; at run time this is the mob.
        Sightings.onSpawn((class_1308) (Object) this, level, spawnType);
    }
}
