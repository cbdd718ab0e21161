/*
 * Turns the biome registry of the loaded client world into choices for the paint screen, each
 * holding a display name, owning mod name, search key and 24-bit grass, foliage and water colours.
 * all() builds the ordered list, and matching() and find() work on that list; matching() compares
 * a query only after plain() has normalised it the same way as the search keys.
 */
package com.torlevik.biomepalette.client.screen;

import com.torlevik.biomepalette.tint.BiomeNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/** Every registered biome as renderable/searchable choices, plus the empty "original" choice. */
final class BiomeChoices {
    private BiomeChoices() {
    }

    record Choice(@Nullable class_2960 id, class_2561 name, String mod, String search, int grass, int foliage, int water) {
        @Nullable
        public class_2960 id() {
            return id;
        }
    }

    /** The "original" choice first, then vanilla biomes, then modded ones sorted by mod and name. */
    static List<Choice> all() {
        class_310 mc = class_310.method_1551();
        List<Choice> biomes = new ArrayList<>();
        class_2378<class_1959> registry = mc.field_1687.method_30349().method_30530(class_7924.field_41236);
        for (class_2960 id : registry.method_10235()) {
            class_1959 biome = registry.method_10223(id);
            if (biome == null) {
                continue;
            }
            class_2561 name = BiomeNames.display(id);
            // Falls back to the raw namespace when no loaded mod container has that id.
            String mod = FabricLoader.getInstance().getModContainer(id.method_12836())
                    .map(c -> c.getMetadata().getName()).orElse(id.method_12836());
            biomes.add(new Choice(id, name, mod, plain(name.getString() + " " + id + " " + mod),
                    biome.method_8711(0.0, 0.0) & 0xFFFFFF, biome.method_8698() & 0xFFFFFF,
                    biome.method_8687() & 0xFFFFFF));
        }
        // Case-insensitive at each tier, so a mod named "alpha" sorts before "Beta".
        biomes.sort((a, b) -> {
            boolean va = "minecraft".equals(a.id().method_12836());
            boolean vb = "minecraft".equals(b.id().method_12836());
            if (va != vb) {
                return va ? -1 : 1;
            }
            int c = a.mod().compareToIgnoreCase(b.mod());
            return c != 0 ? c : a.name().getString().compareToIgnoreCase(b.name().getString());
        });
        List<Choice> out = new ArrayList<>();
        // The null id marks this entry, so find(all, null) returns it and it always sits at index
        // 0.
        out.add(new Choice(null, class_2561.method_43471("screen.biomepalette.paint.original"), "",
                plain("original none clear"), 0xF4F1EA, 0xDAD5CB, 0xFFFFFF));
        out.addAll(biomes);
        return out;
    }

    static List<Choice> matching(List<Choice> all, String query) {
        String q = plain(query);
        // A query that normalises to empty, such as " - ", returns the given list itself;
        // otherwise a new filtered list. "Dark Forest" becomes "darkforest", which matches keys
        // built from "Dark Forest".
        return q.isEmpty() ? all : all.stream().filter(c -> c.search().contains(q)).toList();
    }

    @Nullable
    static Choice find(List<Choice> all, @Nullable class_2960 id) {
        for (Choice c : all) {
            if (Objects.equals(c.id(), id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Keeps only letters and digits, so "minecraft:dark_forest" becomes "minecraftdarkforest".
     */
    static String plain(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
