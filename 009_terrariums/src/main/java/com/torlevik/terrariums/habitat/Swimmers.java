package com.torlevik.terrariums.habitat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.fish.WaterAnimal;

/**
 * Which mobs live in the water: water animals, the water spawn categories, and the hybrid
 * aquatic mod's creatures (the same families {@code StoredMob} counts as swimmers).
 */
public final class Swimmers {

    private Swimmers() {}

    /** Whether the entity is a water animal that swims rather than walks. */
    public static boolean isWaterAnimal(Entity entity) {
        if (entity == null) return false;
        // Any WaterAnimal subclass counts as a swimmer, whatever spawn category its type declares.
        if (entity instanceof WaterAnimal) return true;
        EntityType<?> type = entity.getType();
        MobCategory category = type.getCategory();
        if (category == MobCategory.WATER_CREATURE || category == MobCategory.WATER_AMBIENT
                || category == MobCategory.UNDERGROUND_WATER_CREATURE) return true;
        // Otherwise the entity type's registry namespace decides; both the underscore and the
        // hyphen spelling are accepted.
        String ns = EntityType.getKey(type).getNamespace();
        return "hybrid_aquatic".equals(ns) || "hybrid-aquatic".equals(ns);
    }
}
