package com.torlevik.natureworkshop.zoo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

import org.jetbrains.annotations.Nullable;

/**
 * Every mob in the entity registry that has default attributes, grouped under
 * the name of the mod that adds it. Built once and cached.
 * <p>
 * Mobs that have a spawn egg get that egg shown next to the name.
 */
public final class MobCatalog {
    private MobCatalog() {
    }

    public record Mob(Identifier id, EntityType<?> type, String name, String mod, ItemStack egg) {
    }

    /** A list row: a mob, or a mod header row when {@code mob} is null. */
    public record Line(@Nullable Mob mob, String mod) {
    }

    private static List<Mob> all;
    private static Map<EntityType<?>, SpawnEggItem> eggs;

    /**
     * Built on first call and cached for the rest of the session, so entity types registered later
     * are never listed. Vanilla mobs come first, then the rest by mod display name and mob name,
     * both ignoring case.
     */
    public static List<Mob> all() {
        if (all == null) {
            List<Mob> out = new ArrayList<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                // Only types with default attributes are kept, which limits the list to living
                // mobs. The player and the armor stand are excluded even though they have
                // attributes.
                if (type == EntityTypes.PLAYER || type == EntityTypes.ARMOR_STAND
                        || !DefaultAttributes.hasSupplier(type)) {
                    continue;
                }
                Identifier id = EntityType.getKey(type);
                if (part(id)) {
                    continue;
                }
                // If no mod is loaded under the namespace, the raw namespace is used as the mod
                // name.
                String mod = FabricLoader.getInstance().getModContainer(id.getNamespace())
                        .map(c -> c.getMetadata().getName()).orElse(id.getNamespace());
                out.add(new Mob(id, type, type.getDescription().getString(), mod,
                        egg(type) == null ? ItemStack.EMPTY : new ItemStack(egg(type))));
            }
            // Sorting by mod name keeps each mod's mobs next to each other. lines() depends on
            // this to emit one header per mod.
            out.sort((a, b) -> {
                boolean va = a.id.getNamespace().equals("minecraft");
                boolean vb = b.id.getNamespace().equals("minecraft");
                if (va != vb) {
                    return va ? -1 : 1;
                }
                int c = a.mod.compareToIgnoreCase(b.mod);
                return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
            });
            all = out;
        }
        return all;
    }

    /**
     * The spawn egg for this entity type, or null. The egg map is built once
     * from the item registry, first egg per type wins; eggs whose type can't
     * be read are skipped.
     */
    public static @Nullable SpawnEggItem egg(EntityType<?> type) {
        if (eggs == null) {
            Map<EntityType<?>, SpawnEggItem> out = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item instanceof SpawnEggItem egg) {
                    try {
                        // The first egg in item registry order wins for each type.
                        out.putIfAbsent(SpawnEggItem.getType(new ItemStack(egg)), egg);
                    } catch (RuntimeException e) {
                        // An egg whose type can't be read is skipped.
                    }
                }
            }
            eggs = out;
        }
        return eggs.get(type);
    }

    /**
     * Whether this id looks like one piece of a multi-part mob.
     * <p>
     * Paths ending in {@code _part} or {@code _segment} are parts, as are
     * {@code _head}, {@code _body} and {@code _tail} ids whose base id is also
     * registered, so only the parent mob is listed.
     */
    public static boolean part(Identifier id) {
        String path = id.getPath();
        if (path.endsWith("_part") || path.endsWith("_segment")) {
            return true;
        }
        for (String tail : new String[] {"_head", "_body", "_tail"}) {
            if (!path.endsWith(tail)) {
                continue;
            }
            // For example, "worm_tail" has the base "worm". It counts as a part if "worm" is
            // registered, or failing that if "worm_head" is.
            String base = path.substring(0, path.length() - tail.length());
            if (has(id, base)) {
                return true;
            }
            // A body or tail belonging to a registered "<base>_head" mob.
            if (!tail.equals("_head") && has(id, base + "_head")) {
                return true;
            }
        }
        return false;
    }

    private static boolean has(Identifier id, String path) {
        // Only the id's own namespace is checked, so a part is never matched to a mob from another
        // mod.
        return BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.fromNamespaceAndPath(id.getNamespace(), path));
    }

    public static @Nullable Mob find(@Nullable Identifier id) {
        if (id == null) {
            return null;
        }
        // Linear scan by id equality over the cached list. A null or unknown id gives null.
        for (Mob mob : all()) {
            if (mob.id.equals(id)) {
                return mob;
            }
        }
        return null;
    }

    /** Mobs matching the search, with a header row before each mod's mobs. */
    public static List<Line> lines(String search) {
        List<Line> out = new ArrayList<>();
        // An empty or blank query matches every mob. Identifiers are already lowercase, so the id
        // is compared as it is.
        String q = search.trim().toLowerCase(Locale.ROOT);
        String mod = null;
        for (Mob mob : all()) {
            if (!q.isEmpty() && !mob.name.toLowerCase(Locale.ROOT).contains(q)
                    && !mob.mod.toLowerCase(Locale.ROOT).contains(q)
                    && !mob.id.toString().contains(q)) {
                continue;
            }
            // The first matching mob always gets a header, because mod starts as null. A header is
            // added again each time the mod name changes.
            if (!mob.mod.equals(mod)) {
                mod = mob.mod;
                out.add(new Line(null, mod));
            }
            out.add(new Line(mob, mod));
        }
        return out;
    }
}
