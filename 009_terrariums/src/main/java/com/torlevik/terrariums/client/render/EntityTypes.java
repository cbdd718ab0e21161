package com.torlevik.terrariums.client.render;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/** Entity type lookups by their string id, as the snapshots carry them. */
public final class EntityTypes {

    private EntityTypes() {}

    /** The entity type named by an id such as {@code "minecraft:pig"}, if it is registered. */
    public static Optional<EntityType<?>> byString(String id) {
        Identifier key = Identifier.tryParse(id);
        // A malformed id makes tryParse return null, and the containsKey check keeps an
        // unregistered id from reaching getValue, so both give empty.
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) return Optional.empty();
        return Optional.of(BuiltInRegistries.ENTITY_TYPE.getValue(key));
    }
}
