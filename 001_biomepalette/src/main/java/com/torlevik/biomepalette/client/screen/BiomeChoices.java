/*
 * Builds the biome picker's choices from the client level's biome registry, pairing each biome
 * with its display name, its owning mod's display name, a normalized search key and its grass,
 * foliage and water colours. all() sorts the biomes and puts the original-colours choice first,
 * matching() filters that list with a query normalized the same way, and find() looks a choice up
 * by id.
 */
package com.torlevik.biomepalette.client.screen;

import com.torlevik.biomepalette.tint.BiomeNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** The biome list with display names, owning mods and colours, for the picker. */
final class BiomeChoices {
    /** {@code id} is null for the choice that keeps the original colours. */
    record Choice(@Nullable Identifier id, Component name, String mod, String search, int grass, int foliage, int water) {
        @Nullable
        public Identifier id() {
            return id;
        }
    }

    private BiomeChoices() {
    }

    static List<Choice> all() {
        Minecraft mc = Minecraft.getInstance();
        List<Choice> biomes = new ArrayList<>();
        // Reads mc.level directly, so this needs a loaded client level.
        Registry<Biome> registry = mc.level.registryAccess().lookupOrThrow(Registries.BIOME);
        for (Identifier id : registry.keySet()) {
            Biome biome = registry.getValue(id);
            if (biome == null) {
                continue;
            }
            Component name = BiomeNames.display(id);
            // Falls back to the raw namespace when no loaded mod has that id.
            String mod = ModList.get().getModContainerById(id.getNamespace())
                    .map(c -> c.getModInfo().getDisplayName())
                    .orElse(id.getNamespace());
            // The search key joins name, id and mod before stripping, so "Oak Zone" with id
            // "minecraft:oak_zone" and mod "Minecraft" gives "oakzoneminecraftoakzoneminecraft".
            // Each colour is masked to its low 24 RGB bits, and grass is sampled at position 0, 0.
            biomes.add(new Choice(id, name, mod, plain(name.getString() + " " + id + " " + mod),
                    biome.getGrassColor(0, 0) & 0xFFFFFF, biome.getFoliageColor() & 0xFFFFFF, biome.getWaterColor() & 0xFFFFFF));
        }
        // Vanilla on top; everything else grouped by mod, alphabetically within it.
        biomes.sort((a, b) -> {
            // No null id reaches this comparator, because the original-colours choice is only
            // added after sorting.
            boolean va = "minecraft".equals(a.id().getNamespace());
            boolean vb = "minecraft".equals(b.id().getNamespace());
            if (va != vb) {
                return va ? -1 : 1;
            }
            int c = a.mod().compareToIgnoreCase(b.mod());
            return c != 0 ? c : a.name().getString().compareToIgnoreCase(b.name().getString());
        });
        // The original-colours choice goes first, ahead of the sorted biomes.
        List<Choice> out = new ArrayList<>();
        out.add(new Choice(null, Component.translatable("screen.biomepalette.paint.original"), "",
                plain("original none clear"), 0xF4F1EA, 0xDAD5CB, 0xFFFFFF));
        out.addAll(biomes);
        return out;
    }

    static List<Choice> matching(List<Choice> all, String query) {
        String q = plain(query);
        // A query with no letters or digits, such as "--", becomes empty and returns the same list
        // unfiltered.
        return q.isEmpty() ? all : all.stream().filter(c -> c.search().contains(q)).toList();
    }

    @Nullable
    static Choice find(List<Choice> all, @Nullable Identifier id) {
        for (Choice c : all) {
            // Objects.equals lets a null id match the original-colours choice.
            if (Objects.equals(c.id(), id)) {
                return c;
            }
        }
        return null;
    }

    /** Lowercase, letters and digits only: "Oak Zone", "oak-zone" and "oakzone" all match the same way. */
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
