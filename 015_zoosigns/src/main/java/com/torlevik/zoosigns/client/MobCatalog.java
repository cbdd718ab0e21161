package com.torlevik.zoosigns.client;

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
 * Every living mob in the registry, grouped by the mod that adds it: vanilla first, then
 * by mod name, then by mob name.
 */
public final class MobCatalog {
    /**
     * Built on first use and then kept. Registry entries added later are not picked up.
     */
    private static List<Mob> all;

    private MobCatalog() {
    }

    public record Mob(class_2960 id, class_1299<?> type, String name, String mod, class_1799 egg) {
    }

    /** One display line: a mod header (no mob) or a mob. */
    public record Line(@Nullable Mob mob, String mod) {
        @Nullable
        public Mob mob() {
            return mob;
        }
    }

    public static List<Mob> all() {
        if (all == null) {
            Map<class_1299<?>, class_1799> eggs = new HashMap<>();
            for (class_1792 item : class_7923.field_41178) {
                if (item instanceof class_1826 egg) {
                    try {
                        // The first egg found for a type wins. An egg that throws is skipped, and
                        // its mob gets no egg.
                        eggs.putIfAbsent(egg.method_8015(null), new class_1799(egg));
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            List<Mob> out = new ArrayList<>();
            for (class_1299<?> type : class_7923.field_41177) {
                // Two types are excluded by identity, on top of the default-attribute test.
                if (type == class_1299.field_6097 || type == class_1299.field_6131
                        || !class_5135.method_26875(type)) {
                    continue; // only types with default attributes are living mobs
                }
                class_2960 id = class_1299.method_5890(type);
                if (part(id)) {
                    continue; // a section of another entity is not a mob of its own
                }

                // The mod's display name, or the bare namespace when no mod container owns it.
                String mod = FabricLoader.getInstance().getModContainer(id.method_12836())
                        .map(c -> c.getMetadata().getName())
                        .orElse(id.method_12836());
                out.add(new Mob(id, type, type.method_5897().getString(), mod,
                        eggs.getOrDefault(type, class_1799.field_8037)));
            }
            // Mods are compared by display name, ignoring case. Mobs with the same mod name
            // therefore stay together, which is what lines relies on for its headers.
            out.sort((a, b) -> {
                // Vanilla first; then by mod; then by name within a mod.
                boolean va = a.id.method_12836().equals("minecraft");
                boolean vb = b.id.method_12836().equals("minecraft");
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

    /** Parts and components are not mobs of their own. */
    private static boolean part(class_2960 id) {
        String path = id.method_12832();
        if (path.endsWith("_part") || path.endsWith("_segment")) {
            return true;
        }
        // Multipart entities register sections such as `x_head`, `x_body` or `x_tail`. A
        // section is dropped when its base entity exists, or, for bodies and tails, when a
        // `_head` section of the same base exists.
        for (String piece : new String[]{"_head", "_body", "_tail"}) {
            if (path.endsWith(piece)) {
                String base = path.substring(0, path.length() - piece.length());
                // For an id `x_tail`, it is dropped when `x` or `x_head` exists in the same
                // namespace. For `x_head`, it is dropped only when `x` exists.
                if (has(id, base) || (!piece.equals("_head") && has(id, base + "_head"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean has(class_2960 id, String path) {
        return class_7923.field_41177.method_10250(
                new class_2960(id.method_12836(), path));
    }

    @Nullable
    public static Mob find(@Nullable class_2960 id) {
        if (id == null) {
            return null;
        }
        // Linear scan over the cached list.
        for (Mob mob : all()) {
            if (mob.id.equals(id)) {
                return mob;
            }
        }
        return null;
    }

    /**
     * The list with grouping headers, optionally filtered by a search that matches the mob's
     * name, its mod or its id.
     */
    public static List<Line> lines(String search) {
        List<Line> out = new ArrayList<>();
        // The query is lowercased. Ids are matched without lowercasing, and an empty query keeps
        // every mob.
        String q = search.trim().toLowerCase(Locale.ROOT);
        String mod = null;
        for (Mob mob : all()) {
            if (!q.isEmpty() && !mob.name.toLowerCase(Locale.ROOT).contains(q)
                    && !mob.mod.toLowerCase(Locale.ROOT).contains(q)
                    && !mob.id.toString().contains(q)) {
                continue;
            }
            // A header is added whenever the mod changes from the previous kept mob. A mod whose
            // mobs are all filtered out gets no header.
            if (!mob.mod.equals(mod)) {
                mod = mob.mod;
                out.add(new Line(null, mod));
            }
            out.add(new Line(mob, mod));
        }
        return out;
    }
}
