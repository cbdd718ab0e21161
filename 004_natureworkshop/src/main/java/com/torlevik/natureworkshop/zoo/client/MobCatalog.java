package com.torlevik.natureworkshop.zoo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1826;
import net.minecraft.class_2960;
import net.minecraft.class_5135;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Every mob type with default attributes, grouped by owning mod. Scanned
 * once from the registries on first use.
 */
public final class MobCatalog {
    /**
     * Built on the first call to all() and reused after that.
     */
    private static List<Mob> all;
    private static Map<class_1299<?>, class_1826> eggs;

    private MobCatalog() {}

    public record Mob(class_2960 id, class_1299<?> type, String name, String mod, class_1799 egg) {}

    /** A list row: either a mod's heading (mob == null) or one mob. */
    public record Line(@Nullable Mob mob, String mod) {
        @Nullable
        public Mob mob() {
            return mob;
        }
    }

    public static List<Mob> all() {
        if (all == null) {
            List<Mob> out = new ArrayList<>();
            for (class_1299<?> type : class_7923.field_41177) {
                if (type == class_1299.field_6097 || type == class_1299.field_6131) continue;
                // Only types with default attributes are listed.
                if (!class_5135.method_26875(type)) continue;
                class_2960 id = class_1299.method_5890(type);
                if (part(id)) continue;
                // Uses the owning mod's display name, or the raw namespace when no mod container
                // matches.
                String mod = FabricLoader.getInstance().getModContainer(id.method_12836())
                        .map(mc -> mc.getMetadata().getName())
                        .orElse(id.method_12836());
                // Mobs with no spawn egg get class_1799.field_8037 rather than null.
                out.add(new Mob(id, type, type.method_5897().getString(), mod,
                        egg(type) == null ? class_1799.field_8037 : new class_1799(egg(type))));
            }
            // Vanilla first, then mods alphabetically; mobs alphabetically.
            out.sort((a, b) -> {
                // The minecraft namespace sorts first, whatever its display name. Ties go by mod,
                // then by mob name, both ignoring case.
                boolean va = a.id.method_12836().equals("minecraft");
                boolean vb = b.id.method_12836().equals("minecraft");
                if (va != vb) return va ? -1 : 1;
                int c = a.mod.compareToIgnoreCase(b.mod);
                return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
            });
            all = out;
        }
        return all;
    }

    /** The spawn egg for a type, when one is registered. */
    @Nullable
    public static class_1826 egg(class_1299<?> type) {
        // Built once over all items on first call.
        if (eggs == null) {
            Map<class_1299<?>, class_1826> out = new HashMap<>();
            for (class_1792 item : class_7923.field_41178) {
                if (item instanceof class_1826 egg) {
                    try {
                        // When several eggs share a type, putIfAbsent keeps the first one in
                        // registry order.
                        out.putIfAbsent(egg.method_8015(null), egg);
                    } catch (RuntimeException ignored) {
                        // eggs whose type lookup fails are skipped
                    }
                }
            }
            eggs = out;
        }
        return eggs.get(type);
    }

    /** Multipart mobs register one type per segment; those segment types
     *  are left out of the catalog. */
    public static boolean part(class_2960 id) {
        String path = id.method_12832();
        if (path.endsWith("_part") || path.endsWith("_segment")) return true;
        // otherwise check the known segment suffixes against existing types
        for (String tail : new String[]{"_head", "_body", "_tail"}) {
            // For example, foo_body is a part when foo or foo_head exists, but foo_head only
            // counts when foo exists.
            if (path.endsWith(tail)) {
                String base = path.substring(0, path.length() - tail.length());
                // a `_head` only counts as a part when the base type exists
                if (has(id, base) || (!tail.equals("_head") && has(id, base + "_head"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean has(class_2960 id, String path) {
        return class_7923.field_41177.method_10250(new class_2960(id.method_12836(), path));
    }

    /** The catalog entry for an id, or null if there is none. */
    @Nullable
    public static Mob find(@Nullable class_2960 id) {
        if (id == null) return null;
        // Linear scan, and the first call builds the catalog.
        for (Mob mob : all()) {
            if (mob.id.equals(id)) return mob;
        }
        return null;
    }

    /** Mobs grouped under their mod's heading, filtered by a search
     *  matched against mob names, mods, and ids. */
    public static List<Line> lines(String query) {
        List<Line> out = new ArrayList<>();
        // An empty or blank query keeps every mob.
        String q = query.trim().toLowerCase(Locale.ROOT);
        String mod = null;
        for (Mob mob : all()) {
            if (!q.isEmpty()
                    && !mob.name.toLowerCase(Locale.ROOT).contains(q)
                    && !mob.mod.toLowerCase(Locale.ROOT).contains(q)
                    && !mob.id.toString().contains(q)) {
                continue;
            }
            // A heading is added only when the mod changes between kept mobs, so mods with no
            // match get no heading.
            if (!mob.mod.equals(mod)) {
                mod = mob.mod;
                out.add(new Line(null, mod));
            }
            out.add(new Line(mob, mod));
        }
        return out;
    }
}
