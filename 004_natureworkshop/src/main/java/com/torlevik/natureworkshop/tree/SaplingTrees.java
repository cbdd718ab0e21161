package com.torlevik.natureworkshop.tree;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_2975;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the tree features a block can grow by reading its fields and its grower, and chooses
 * between single and 2x2 growth.
 */
public final class SaplingTrees {

    private SaplingTrees() {}

    /**
     * base is the first corner of the square when mega is set. needsSquare is set, with an empty
     * tree list, when only mega trees are known and no square was found.
     */
    public record Styles(class_2248 sapling, class_2338 base, List<class_2338> saplings, boolean mega,
                         List<class_2960> trees, boolean needsSquare) {}

    /**
     * Matches name_bees and name_bees_<digits>. Group 1 is the plain name.
     */
    private static final Pattern BEES = Pattern.compile("(.*)_bees(?:_\\d+)?");

    @Nullable
    public static Styles of(class_3218 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) return null;
        class_2248 block = state.method_26204();
        class_2378<class_2975<?, ?>> features = level.method_30349().method_30530(class_7924.field_41239);

        // Collect candidate features from the block's fields and its grower, most frequent first.
        Set<class_2960> normal = new LinkedHashSet<>();
        Set<class_2960> mega = new LinkedHashSet<>();
        Map<class_2960, Integer> often = new HashMap<>();
        scan(block, class_2248.class, normal, mega, often, true);
        // Ids found only in fields have a count of 0, so they sort after every id a grower
        // returned.
        normal = ranked(normal, often);
        mega = ranked(mega, often);
        // The name fallback runs only when reflection found nothing at all.
        if (normal.isEmpty() && mega.isEmpty()) byName(features, class_7923.field_41175.method_10221(block), normal);
        // Drop anything that is not a tree feature.
        normal.removeIf(id -> !tree(features, id));
        mega.removeIf(id -> !tree(features, id));
        if (normal.isEmpty() && mega.isEmpty()) return null;

        List<class_2338> square = square(level, pos, block);
        // Mega wins whenever a full square exists. Without one, mega trees are ignored if any
        // normal tree is known.
        if (square != null && !mega.isEmpty()) {
            return new Styles(block, square.get(0), square, true, tidy(mega), false);
        }
        if (normal.isEmpty()) {
            // Only mega trees are known, and they need a 2x2 square of saplings.
            return new Styles(block, pos, List.of(pos), false, List.of(), true);
        }
        return new Styles(block, pos, List.of(pos), false, tidy(normal), false);
    }

    /** Ids in descending order of how many of the different ways asked returned them. */
    private static Set<class_2960> ranked(Set<class_2960> ids, Map<class_2960, Integer> often) {
        List<class_2960> list = new ArrayList<>(ids);
        // List.sort is stable, so ties keep discovery order.
        list.sort((a, b) -> Integer.compare(often.getOrDefault(b, 0), often.getOrDefault(a, 0)));
        return new LinkedHashSet<>(list);
    }

    /** Whether this id names a tree feature. */
    private static boolean tree(class_2378<class_2975<?, ?>> features, class_2960 id) {
        class_2975<?, ?> f = features.method_10223(id);
        return f != null && TreeShapes.isTree(f.comp_332());
    }

    /** Collect feature ids from the object's fields, walking up its classes to {@code stop}. */
    private static void scan(Object o, Class<?> stop, Set<class_2960> normal, Set<class_2960> mega,
                             Map<class_2960, Integer> often, boolean canAsk) {
        // The walk stops before stop itself, so for a block the fields of class_2248 and its
        // superclasses are never read.
        for (Class<?> c = o.getClass(); c != null && c != stop && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static and primitive fields are never read.
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                Object v;
                try {
                    f.setAccessible(true);
                    v = f.get(o);
                } catch (Exception ex) {
                    continue;
                }
                boolean isMega = f.getName().toLowerCase(Locale.ROOT).contains("mega");
                class_2960 id = featureOf(v);
                if (id != null) {
                    (isMega ? mega : normal).add(id);
                } else if (canAsk && v != null && looksLikeGrower(v)) {
                    // A grower keeps its features in its own fields and methods; read both.
                    scan(v, Object.class, normal, mega, often, false);
                    ask(v, normal, mega, often);
                }
            }
        }
    }

    /** Whether the value's class or a superclass has "grower" in its name. */
    private static boolean looksLikeGrower(Object v) {
        // The test uses full class names, so a package name containing grower also counts.
        // Matching ignores case.
        String name = v.getClass().getName().toLowerCase(Locale.ROOT);
        if (name.contains("grower")) return true;
        for (Class<?> c = v.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().toLowerCase(Locale.ROOT).contains("grower")) return true;
        }
        return false;
    }

    /** The feature id a value refers to, whether or not it sits inside an {@link Optional}. */
    @Nullable
    private static class_2960 featureOf(Object v) {
        // Only one Optional layer is unwrapped.
        if (v instanceof Optional<?> opt) v = opt.orElse(null);
        if (v instanceof class_5321<?> key) {
            // Keys from any other registry are ignored.
            return key.method_31163(class_7924.field_41239) ? key.method_29177() : null;
        }
        // A holder needs method_40227, a class_2975 value and a key. A direct holder gives null.
        if (v instanceof class_6880<?> holder && holder.method_40227()
                && holder.comp_349() instanceof class_2975<?, ?>) {
            return holder.method_40230().map(class_5321::method_29177).orElse(null);
        }
        return null;
    }

    /**
     * Call the grower's feature-returning methods by reflection with several seeds and
     * both flower settings, counting how often each feature id comes back.
     */
    private static void ask(Object grower, Set<class_2960> normal, Set<class_2960> mega,
                            Map<class_2960, Integer> often) {
        for (Class<?> c = grower.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers())) continue;
                if (!class_5321.class.isAssignableFrom(m.getReturnType())) continue;
                Class<?>[] p = m.getParameterTypes();
                // A method taking only the random source counts as mega. One that also takes a
                // boolean is normal and is tried with both values.
                boolean withFlowers = p.length == 2 && class_5819.class.isAssignableFrom(p[0]) && p[1] == boolean.class;
                boolean big = p.length == 1 && class_5819.class.isAssignableFrom(p[0]);
                if (!withFlowers && !big) continue;
                try { m.setAccessible(true); } catch (RuntimeException ex) { continue; }
                // A feature returned on every call scores 128 from a two-argument method and 64
                // from a one-argument one.
                for (int seed = 0; seed < 64; seed++) for (int flowers = 0; flowers < (withFlowers ? 2 : 1); flowers++) {
                    try {
                        // Each call gets a fresh source seeded with seed, so results repeat from
                        // run to run.
                        Object r = withFlowers
                                ? m.invoke(grower, class_5819.method_43049(seed), flowers == 1)
                                : m.invoke(grower, class_5819.method_43049(seed));
                        class_2960 id = featureOf(r);
                        if (id != null) {
                            (big ? mega : normal).add(id);
                            often.merge(id, 1, Integer::sum);
                        }
                    } catch (Exception ex) { break; }
                }
            }
        }
    }

    /** Fall back to tree features of the block's namespace whose path contains the block's stem. */
    private static void byName(class_2378<class_2975<?, ?>> features, class_2960 block, Set<class_2960> out) {
        // Only a genuine sapling gives up a stem to search for. Anything else asked for a
        // tree should come back empty, not match because the whole id happens to overlap.
        String stem = block.method_12832().replaceFirst("^potted_", "")
                .replaceFirst("_(sapling|propagule|seedling|sprout|fungus|mushroom|seed|seeds)$", "");
        // An empty stem would match every tree, and an unchanged one means nothing was stripped.
        // For example, potted_birch_sapling gives stem birch, which matches every tree id in the
        // same namespace containing birch.
        if (stem.isEmpty() || stem.equals(block.method_12832())) return;
        for (Map.Entry<class_5321<class_2975<?, ?>>, class_2975<?, ?>> e : features.method_29722()) {
            class_2960 id = e.getKey().method_29177();
            if (id.method_12836().equals(block.method_12836()) && TreeShapes.isTree(e.getValue().comp_332())
                    && id.method_12832().contains(stem)) {
                out.add(id);
            }
        }
    }

    /** {@code vanilla} and {@code vanilla_bees} are one kind of tree, seen with and without bees. */
    private static List<class_2960> tidy(Set<class_2960> ids) {
        // Input order is kept. For example, {oak, oak_bees_005, birch_bees_002, birch_bees_005}
        // gives [oak, birch_bees_002].
        List<class_2960> out = new ArrayList<>();
        for (class_2960 id : ids) {
            Matcher m = BEES.matcher(id.method_12832());
            if (m.matches() && ids.contains(new class_2960(id.method_12836(), m.group(1)))) continue;
            // A bee tree is skipped once its plain form is kept.
            if (m.matches() && out.contains(new class_2960(id.method_12836(), m.group(1)))) continue;
            // Keep only one bee variant per plain tree.
            boolean twin = false;
            for (class_2960 kept : out) {
                Matcher k = BEES.matcher(kept.method_12832());
                if (m.matches() && k.matches() && k.group(1).equals(m.group(1))
                        && kept.method_12836().equals(id.method_12836())) twin = true;
            }
            if (!twin) out.add(id);
        }
        return out;
    }

    /** The first 2x2 square of this block that contains {@code pos}, or {@code null}. */
    @Nullable
    private static List<class_2338> square(class_3218 level, class_2338 pos, class_2248 block) {
        // Corners are tried at offsets (0,0), (0,-1), (-1,0), (-1,-1). Inside a larger patch, the
        // first full square in that order wins.
        for (int i = 0; i >= -1; i--) for (int j = 0; j >= -1; j--) {
            class_2338 corner = pos.method_10069(i, 0, j);
            List<class_2338> four = List.of(corner, corner.method_10078(), corner.method_10072(),
                    corner.method_10072().method_10078());
            if (four.stream().allMatch(p -> level.method_8320(p).method_27852(block))) return four;
        }
        return null;
    }
}
