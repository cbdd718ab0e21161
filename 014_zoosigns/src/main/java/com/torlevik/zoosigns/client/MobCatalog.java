/*
 * Builds a sorted list of spawnable living entity types, each with its display name, owning mod
 * name and spawn egg, and answers lookups and searches over it. all() fills the cache on its first
 * call. find and lines both go through it, and lines turns the sorted list into rows, adding a
 * header row wherever the mod name changes.
 */
package com.torlevik.zoosigns.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class MobCatalog {
    /**
     * Cached result of all(); null until the first call, then reused.
     */
    private static List<Mob> all;

    private MobCatalog() {
    }

    public record Mob(Identifier id, EntityType<?> type, String name, String mod, ItemStack egg) {
    }

    /**
     * One row of the list; mob is null for a mod header row.
     */
    public record Line(@Nullable Mob mob, String mod) {

        @Nullable
        public Mob mob() {
            return mob;
        }
    }

    public static List<Mob> all() {
        if (all == null) {
            // First spawn egg seen for each type; eggs whose type lookup throws are skipped.
            Map<EntityType<?>, ItemStack> eggs = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item instanceof SpawnEggItem egg) {
                    try {
                        eggs.putIfAbsent(SpawnEggItem.getType(new ItemStack(egg)), new ItemStack(egg));
                    } catch (RuntimeException ignored) {
                    }
                }
            }

            List<Mob> found = new ArrayList<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                // Players, armor stands, types without default attributes and multipart pieces are
                // left out.
                if (type == EntityType.PLAYER || type == EntityType.ARMOR_STAND) continue;
                if (!DefaultAttributes.hasSupplier(type)) continue;

                Identifier id = EntityType.getKey(type);
                if (part(id)) continue;

                // The shown mod name is the mod's display name, or the namespace when no mod
                // container has that id.
                String mod = ModList.get().getModContainerById(id.getNamespace())
                        .map(container -> container.getModInfo().getDisplayName())
                        .orElse(id.getNamespace());
                found.add(new Mob(id, type, type.getDescription().getString(), mod,
                        eggs.getOrDefault(type, ItemStack.EMPTY)));
            }
            // Vanilla entries come first, then entries sort by mod name, then by entity name, all
            // ignoring case.
            found.sort((a, b) -> {
                boolean minecraft = a.id.getNamespace().equals("minecraft");
                boolean otherMinecraft = b.id.getNamespace().equals("minecraft");
                if (minecraft != otherMinecraft) return minecraft ? -1 : 1;
                int byMod = a.mod.compareToIgnoreCase(b.mod);
                return byMod != 0 ? byMod : a.name.compareToIgnoreCase(b.name);
            });
            all = found;
        }
        return all;
    }

    /**
     * True for paths ending _part or _segment. Paths ending _head, _body or _tail also count when
     * the parent path is registered in the same namespace, and _body and _tail count when
     * parent_head exists. So worm_tail is a piece if worm or worm_head is registered.
     */
    private static boolean part(Identifier id) {
        String path = id.getPath();
        if (path.endsWith("_part") || path.endsWith("_segment")) return true;

        for (String join : new String[]{"_head", "_body", "_tail"}) {
            if (!path.endsWith(join)) continue;
            String parent = path.substring(0, path.length() - join.length());
            return has(id, parent) || !join.equals("_head") && has(id, parent + "_head");
        }
        return false;
    }

    private static boolean has(Identifier id, String path) {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(
                Identifier.fromNamespaceAndPath(id.getNamespace(), path));
    }

    @Nullable
    public static Mob find(@Nullable Identifier id) {
        if (id == null) return null;
        for (Mob mob : all()) {
            if (mob.id.equals(id)) return mob;
        }
        return null;
    }

    /**
     * Keeps mobs whose name, mod or id contains the trimmed, lower-cased query; a blank query
     * keeps all. A header Line is emitted before each run of entries from the same mod.
     */
    public static List<Line> lines(String search) {
        List<Line> lines = new ArrayList<>();
        String query = search.trim().toLowerCase(Locale.ROOT);
        String shownMod = null;
        for (Mob mob : all()) {
            if (!query.isEmpty()
                    && !mob.name.toLowerCase(Locale.ROOT).contains(query)
                    && !mob.mod.toLowerCase(Locale.ROOT).contains(query)
                    && !mob.id.toString().contains(query)) continue;
            if (!mob.mod.equals(shownMod)) {
                shownMod = mob.mod;
                lines.add(new Line(null, shownMod));
            }
            lines.add(new Line(mob, shownMod));
        }
        return lines;
    }
}
