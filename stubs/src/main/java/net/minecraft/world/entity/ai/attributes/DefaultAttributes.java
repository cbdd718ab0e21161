// Stand-in for Minecraft's DefaultAttributes (not served here): which entity types are living and the attributes they start with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static boolean vanillaDone;

    // Every vanilla type here that is not one of these makes a living entity.
    private static void vanilla() {
        if (vanillaDone) return;
        vanillaDone = true;
        EntityType<?>[] notLiving = {EntityType.ITEM, EntityType.EXPERIENCE_ORB, EntityType.FALLING_BLOCK,
                EntityType.TNT, EntityType.ITEM_FRAME};
        AttributeSupplier living = LivingEntity.createLivingAttributes().build();
        AttributeSupplier mob = Mob.createMobAttributes().build();
        outer:
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!"minecraft".equals(EntityType.getKey(type).getNamespace())) continue;
            for (EntityType<?> n : notLiving) if (n == type) continue outer;
            // Every vanilla mob gets plain Mob attributes here; in Minecraft each type has its
            // own, such as a zombie's.
            SUPPLIERS.putIfAbsent(type, type == EntityType.PLAYER ? net.minecraft.world.entity.player.Player.createAttributes().build()
                    : type == EntityType.ARMOR_STAND ? living : mob);
        }
    }

    public static synchronized AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        vanilla();
        AttributeSupplier s = SUPPLIERS.get(type);
        return s != null ? s : LivingEntity.createLivingAttributes().build();
    }

    public static synchronized boolean hasSupplier(EntityType<?> type) {
        vanilla();
        return SUPPLIERS.containsKey(type);
    }

    /** Called by the loader for NeoForge's EntityAttributeCreationEvent. */
    public static synchronized void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
