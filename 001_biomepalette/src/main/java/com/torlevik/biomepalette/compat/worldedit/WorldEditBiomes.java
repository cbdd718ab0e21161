/*
 * Looks up biome ids in the running server's biome registry, so typed biome names can be turned
 * into ids and partial names can be completed. Both methods fetch the registry again on every
 * call. While no server is running they return nothing: null from resolve and an empty stream from
 * suggest. resolve accepts a full id or a bare path, and suggest leaves the minecraft namespace
 * off its unqualified completions.
 */
package com.torlevik.biomepalette.compat.worldedit;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/** Resolves and suggests biome ids against the running server's biome registry. */
final class WorldEditBiomes {

    private WorldEditBiomes() {
    }

    @Nullable
    private static Registry<Biome> registry() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Null when no server is running, or when its registry access has no biome registry.
        return server == null ? null : server.registryAccess().lookup(Registries.BIOME).orElse(null);
    }

    /**
     * Resolves user input to a registered biome id, case-insensitively, and only when
     * unambiguous: a bare path must match in a single namespace.
     */
    @Nullable
    static Identifier resolve(String input) {
        Registry<Biome> registry = registry();
        if (registry == null) {
            return null;
        }
        // Trimmed and lowercased with the root locale, so " Plains " becomes "plains" before
        // parsing.
        String cleaned = input.trim().toLowerCase(Locale.ROOT);
        Identifier qualified = Identifier.tryParse(cleaned);
        // A registered full id wins at once. tryParse also accepts a bare path and gives it the
        // default namespace, so "plains" resolves here when minecraft:plains is registered.
        if (qualified != null && registry.containsKey(qualified)) {
            return qualified;
        }
        // Input containing a colon that did not match is not retried by path alone.
        if (cleaned.indexOf(':') >= 0) {
            return null;
        }
        Identifier found = null;
        // Every registered id is scanned. If "a:cave" and "b:cave" are both registered, "cave"
        // returns null instead of picking one.
        for (Identifier id : registry.keySet()) {
            if (id.getPath().equals(cleaned)) {
                if (found != null) {
                    return null;
                }
                found = id;
            }
        }
        return found;
    }

    /** Completions for a partial type: bare paths for minecraft biomes, namespaced otherwise. */
    static Stream<String> suggest(String partial) {
        Registry<Biome> registry = registry();
        if (registry == null) {
            return Stream.empty();
        }
        // Lowercased but, unlike resolve, not trimmed.
        String prefix = partial.toLowerCase(Locale.ROOT);
        boolean qualified = prefix.indexOf(':') >= 0;
        // The TreeSet drops duplicates and returns the completions in alphabetical order.
        Set<String> matches = new TreeSet<>();
        for (Identifier id : registry.keySet()) {
            // With a colon in the prefix the whole id is matched, so "minecraft:d" offers
            // minecraft:desert.
            if (qualified) {
                if (id.toString().startsWith(prefix)) {
                    matches.add(id.toString());
                }
            } else if (id.getNamespace().equals("minecraft")) {
                if (id.getPath().startsWith(prefix)) {
                    matches.add(id.getPath());
                }
            } else if (id.getPath().startsWith(prefix) || id.getNamespace().startsWith(prefix)) {
                matches.add(id.toString());
            }
        }
        return matches.stream();
    }
}
