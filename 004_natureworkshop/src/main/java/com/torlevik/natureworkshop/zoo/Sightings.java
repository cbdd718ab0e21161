/*
 * Records, for each mob type id, the biome ids where that type was seen spawning, and saves them
 * with the world. get fetches the single instance through method_17924, which is given load to
 * rebuild it from a tag and the constructor to make an empty one, and method_75 writes it back as
 * one string list per type. onSpawn keeps only some spawn reasons, finds the biome at the mob's
 * position and queues the update on the server, where sets grow up to a fixed cap.
 */
package com.torlevik.natureworkshop.zoo;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5425;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Per world, the biomes each mob type has actually been seen spawning in, kept in the
 * overworld's saved data and shown beside the habitats read from the spawn tables.
 */
public class Sightings extends class_18 {

    private static final String NAME = "terrariums_sightings";
    private static final int MOST_PER_SPECIES = 48;

    public static void register() {}

    /**
     * Maps a mob type id to biome ids in the order they were first seen; LinkedHashSet keeps that
     * order through saving and loading.
     */
    private final Map<String, Set<String>> seen = new HashMap<>();

    public static Sightings get(MinecraftServer server) {
        return server.method_30002().method_17983()
                .method_17924(Sightings::load, Sightings::new, NAME);
    }

    public static Sightings load(class_2487 tag) {
        Sightings s = new Sightings();
        for (String kind : tag.method_10541()) {
            // Each key of the saved tag is a mob type id, and its list is read back in stored
            // order.
            class_2499 list = tag.method_10554(kind, 8);
            Set<String> biomes = new LinkedHashSet<>();
            for (int i = 0; i < list.size(); i++) {
                biomes.add(list.method_10608(i));
            }
            s.seen.put(kind, biomes);
        }
        return s;
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        for (Map.Entry<String, Set<String>> e : seen.entrySet()) {
            class_2499 list = new class_2499();
            for (String b : e.getValue()) {
                list.add(class_2519.method_23256(b));
            }
            tag.method_10566(e.getKey(), list);
        }
        return tag;
    }

    /**
     * Returns the stored set itself, or an immutable empty set for a type never seen, so callers
     * never get null.
     */
    public Set<String> of(String kind) {
        return seen.getOrDefault(kind, Set.of());
    }

    /** Hook: called when a mob spawns. Records the biome it spawned in. */
    public static void onSpawn(class_1308 mob, class_5425 level, class_3730 reason) {
        // Only spawns of these kinds count as sightings.
        if (reason != class_3730.field_16459
                && reason != class_3730.field_16472
                && reason != class_3730.field_16474
                && reason != class_3730.field_16527) {
            return;
        }
        class_3218 level2 = level.method_8410();
        String kind = class_7923.field_41177.method_10221(mob.method_5864()).toString();
        level.method_23753(class_2338.method_49637(mob.method_23317(), mob.method_23318(), mob.method_23321()))
                .method_40230().ifPresent(key -> {
                    String biome = key.method_29177().toString();
                    MinecraftServer server = level2.method_8503();
                    // The type and biome ids are worked out here, but the map change and method_80
                    // run inside work given to server.execute.
                    server.execute(() -> {
                        Sightings s = get(server);
                        Set<String> biomes = s.seen.computeIfAbsent(kind, k -> new LinkedHashSet<>());
                        // At most this many biomes are kept per mob type.
                        if (biomes.size() < MOST_PER_SPECIES && biomes.add(biome)) {
                            // method_80 runs only when add returned true, so a repeat sighting or
                            // a full set changes nothing. With 47 biomes stored, a new one becomes
                            // the 48th; after that, new biomes are dropped and known ones stay
                            // no-ops.
                            s.method_80();
                        }
                    });
                });
    }
}
