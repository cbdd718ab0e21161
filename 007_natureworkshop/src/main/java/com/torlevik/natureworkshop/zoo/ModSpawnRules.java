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

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;

/**
 * A mod's own biome list for a species, read from the server's resources
 * rather than from the biome spawn tables.
 *
 * <p>The file read is {@code <namespace>:entities/<path>.json}. Each
 * {@code spawnBiomes} group of each {@code species} entry is a list of tests
 * that must all pass; a biome passing any one group is listed.
 */
final class ModSpawnRules {

    private ModSpawnRules() { }

    /**
     * The biomes a mod lists for one species, by their id.
     *
     * <p>Empty when there is no such file for the species, or when it does
     * not read.
     */
    static Set<String> biomes(MinecraftServer server, EntityType<?> type) {
        Identifier entity = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        Identifier file = Identifier.fromNamespaceAndPath(entity.getNamespace(),
                "entities/" + entity.getPath() + ".json");

        // All groups are read before any biome is tested, so a file that fails partway lists
        // nothing rather than part of its biomes.
        List<List<String>> groups = new ArrayList<>();
        Optional<Resource> resource = server.getResourceManager().getResource(file);
        if (resource.isEmpty()) return Set.of();
        try (Reader reader = resource.get().openAsReader()) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("species")) return Set.of();
            for (JsonElement kind : root.getAsJsonObject().getAsJsonArray("species")) {
                if (!kind.isJsonObject()) continue;
                JsonObject entry = kind.getAsJsonObject();
                // A group is either an array of tests or a single test string.
                if (!entry.has("spawnBiomes") || !entry.get("spawnBiomes").isJsonArray()) continue;
                for (JsonElement group : entry.getAsJsonArray("spawnBiomes")) {
                    List<String> tests = new ArrayList<>();
                    if (group.isJsonArray()) {
                        for (JsonElement test : group.getAsJsonArray()) {
                            // A test that is not a plain string throws here, and the catch below
                            // then treats the whole file as unreadable.
                            tests.add(test.getAsString());
                        }
                    } else {
                        tests.add(group.getAsString());
                    }
                    // An empty group would pass every biome, since allMatch over no tests is true,
                    // so it is dropped.
                    if (!tests.isEmpty()) groups.add(tests);
                }
            }
        } catch (Exception unreadable) {
            return Set.of();
        }

        Set<String> found = new TreeSet<>();
        Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
        for (Holder.Reference<Biome> biome : biomes.listElements().toList()) {
            for (List<String> group : groups) {
                if (group.stream().allMatch(test -> passes(biome, test))) {
                    found.add(biome.key().identifier().toString());
                    // One passing group is enough. The TreeSet keeps the ids sorted and lists each
                    // one once.
                    break;
                }
            }
        }
        return found;
    }

    private static boolean passes(Holder<Biome> biome, String test) {
        // A "!" anywhere negates the test. For "!#forge:is_hot" this gives excluded true, bare
        // "forge:is_hot" and kind "tag".
        boolean excluded = test.contains("!");
        String bare = test.replaceAll("[!#]", "").trim();
        int bar = bare.indexOf('|');
        String kind = bar < 0 ? "tag" : bare.substring(0, bar);
        String path = bar < 0 ? bare : bare.substring(bar + 1);

        boolean pass;
        if (kind.equals("resource")) {
            // "resource|<id>" names one biome exactly.
            Identifier id = Identifier.tryParse(path);
            pass = id != null && biome.is(id);
        } else {
            // A full tag id as written, or an unqualified tag under each of
            // the common namespaces.
            pass = false;
            // For example, "is_hot" passes if the biome is in minecraft:is_hot, forge:is_hot or
            // c:is_hot.
            for (String candidate : path.contains(":")
                    ? new String[] { path }
                    : new String[] { "minecraft:" + path, "forge:" + path, "c:" + path }) {
                Identifier id = Identifier.tryParse(candidate);
                if (id != null && biome.is(TagKey.create(Registries.BIOME, id))) pass = true;
            }
        }
        // This flips the result for a negated test, so "!" passes only biomes outside the tag or
        // id.
        return pass != excluded;
    }
}
