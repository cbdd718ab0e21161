package com.torlevik.biomepalette.compat.worldedit;

import com.torlevik.biomepalette.BiomePalette;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Biome names for WorldEdit input. A short name that more than one namespace defines is refused
 * outright rather than assigned to one of them silently.
 */
final class WorldEditBiomes {

    private WorldEditBiomes() {
    }

    /** The live biome registry, or null when no server is running. */
    private static @Nullable net.minecraft.class_2378<net.minecraft.class_1959> registry() {
        final var server = BiomePalette.server;
        // Without a server, resolve returns null, so every biome is reported unknown, and suggest
        // returns nothing.
        return server == null ? null
                : server.method_30611().method_33310(net.minecraft.class_7924.field_41236).orElse(null);
    }

    /**
     * Resolves {@code raw} to a biome, accepting a full id or a bare name - but never a bare name
     * that is ambiguous. {@code minecraft:forest} is always itself; {@code forest} resolves only
     * while exactly one loaded biome is called that.
     */
    static @Nullable net.minecraft.class_2960 resolve(final String raw) {
        final var registry = registry();
        if (registry == null) {
            return null;
        }
        // Trimming and lowercasing let " Swamp " resolve like "swamp".
        final var name = raw.trim().toLowerCase(Locale.ROOT);

        final var qualified = net.minecraft.class_2960.method_12829(name);
        // An exact registry hit is returned before any bare-name search.
        if (qualified != null && registry.method_10250(qualified)) {
            return qualified;
        }
        // A namespaced name that missed does not fall back to matching the path alone.
        if (name.indexOf(':') >= 0) {
            return null; // a namespace was given and it named nothing
        }

        // Look for exactly one biome whose path matches the bare name.
        net.minecraft.class_2960 found = null;
        // This scans the whole registry on each parse.
        for (final var id : registry.method_10235()) {
            if (!id.method_12832().equals(name)) {
                continue;
            }
            if (found != null) {
                // A second match makes the bare name ambiguous, so it resolves to nothing.
                return null; // ambiguous - refuse rather than pick one
            }
            found = id;
        }
        return found;
    }

    /**
     * Completions for a partial name. Vanilla biomes are offered by bare name, others by full id;
     * input that contains a namespace is matched against full ids.
     */
    static Stream<String> suggest(final String partial) {
        final var registry = registry();
        if (registry == null) {
            return Stream.empty();
        }
        final var typed = partial.toLowerCase(Locale.ROOT);
        final var qualified = typed.indexOf(':') >= 0;

        // The TreeSet sorts the suggestions and drops duplicates.
        final Set<String> out = new TreeSet<>();
        for (final var id : registry.method_10235()) {
            if (qualified) {
                if (id.toString().startsWith(typed)) {
                    out.add(id.toString());
                }
            } else if (id.method_12836().equals("minecraft")) {
                // Biomes in the "minecraft" namespace are offered by bare path.
                if (id.method_12832().startsWith(typed)) {
                    out.add(id.method_12832());
                }
            } else if (id.method_12832().startsWith(typed) || id.method_12836().startsWith(typed)) {
                // Other namespaces match on path or namespace and are offered by full id. A shared
                // path such as "swamp" can therefore appear both bare and qualified.
                out.add(id.toString());
            }
        }
        return out.stream();
    }
}
