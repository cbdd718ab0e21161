package com.torlevik.natureworkshop.zoo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_1299;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Reads data-driven spawn rules for a mob, so the catalogue can list biomes that the
 * biome spawn settings do not show.
 *
 * <p>It reads the resource {@code <mob namespace>:entities/<mob path>.json} in the shape
 * {@code {"species":[{"spawnBiomes":[ ... ]}]}}. Each entry is an ANY-OF group (the mob spawns
 * in a biome if any one group passes); each group is an AND-list of tests. A test containing
 * {@code !} is negated, {@code resource|<id>} matches a biome id, and anything else is a biome tag,
 * tried in the {@code minecraft}, {@code forge} and {@code c} namespaces when it has none.
 * The tests resolve against the live biome registry.
 */
final class ModSpawnRules {

    private ModSpawnRules() {
    }

    /**
     * Returns the ids of every biome in the live registry that the mob's rules file accepts. For
     * entity "mod:fox" the file read is "mod:entities/fox.json". No file, or a file without
     * "species", gives an empty set.
     */
    static Set<String> biomes(MinecraftServer server, class_1299<?> type) {
        class_2960 id = class_7923.field_41177.method_10221(type);
        class_2960 file = new class_2960(id.method_12836(), "entities/" + id.method_12832() + ".json");

        List<List<String>> groups = new ArrayList<>();
        Optional<class_3298> resource = server.method_34864().method_14486(file);
        if (resource.isEmpty()) {
            return Set.of();
        }
        try (Reader reader = resource.get().method_43039()) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("species")) {
                return Set.of();
            }
            // Rules from every species entry are pooled into one ANY-OF list, so a biome accepted
            // by any species counts.
            for (JsonElement kind : root.getAsJsonObject().getAsJsonArray("species")) {
                if (!kind.isJsonObject()) {
                    continue;
                }
                JsonObject k = kind.getAsJsonObject();
                if (!k.has("spawnBiomes") || !k.get("spawnBiomes").isJsonArray()) {
                    continue;
                }
                // A group is either an array of tests (all must pass) or one bare string (a single
                // test).
                for (JsonElement group : k.getAsJsonArray("spawnBiomes")) {
                    List<String> tests = new ArrayList<>();
                    if (group.isJsonArray()) {
                        for (JsonElement t : group.getAsJsonArray()) {
                            tests.add(t.getAsString());
                        }
                    } else {
                        tests.add(group.getAsString());
                    }
                    // An empty group is dropped, since allMatch on no tests would accept every
                    // biome.
                    if (!tests.isEmpty()) {
                        groups.add(tests);
                    }
                }
            }
        } catch (Exception unreadable) {
            return Set.of();
        }

        // TreeSet keeps the ids unique and sorted.
        Set<String> out = new TreeSet<>();
        class_2378<class_1959> biomes = server.method_30611().method_30530(class_7924.field_41236);
        for (class_6880.class_6883<class_1959> biome : biomes.method_40270().toList()) {
            for (List<String> group : groups) {
                if (group.stream().allMatch(test -> passes(biome, test))) {
                    out.add(biome.method_40237().method_29177().toString());
                    // One passing group is enough, so the remaining groups are not tried.
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Checks one test against one biome. "!#forge:is_hot" becomes negated tag "forge:is_hot".
     * "resource|minecraft:plains" matches that biome id. "is_hot" passes if minecraft:is_hot,
     * forge:is_hot or c:is_hot holds.
     */
    private static boolean passes(class_6880<class_1959> biome, String test) {
        // A "!" anywhere in the test negates it, and every "!" and "#" is removed before parsing.
        boolean not = test.contains("!");
        String clean = test.replaceAll("[!#]", "").trim();
        int bar = clean.indexOf('|');
        // Any prefix before "|" other than "resource" is read as a tag, using only the part after
        // the bar.
        String kind = bar < 0 ? "tag" : clean.substring(0, bar);
        String key = bar < 0 ? clean : clean.substring(bar + 1);

        boolean pass;
        if (kind.equals("resource")) {
            class_2960 resource = class_2960.method_12829(key);
            // An id that does not parse fails the test, so the negated form of it passes.
            pass = resource != null && biome.method_40226(resource);
        } else {
            pass = false;
            for (String tag : key.contains(":") ? new String[] {key}
                    : new String[] {"minecraft:" + key, "forge:" + key, "c:" + key}) {
                class_2960 at = class_2960.method_12829(tag);
                if (at != null && biome.method_40220(class_6862.method_40092(class_7924.field_41236, at))) {
                    pass = true;
                }
            }
        }
        // Exclusive or: a negated test passes exactly when the plain test fails.
        return pass != not;
    }
}
