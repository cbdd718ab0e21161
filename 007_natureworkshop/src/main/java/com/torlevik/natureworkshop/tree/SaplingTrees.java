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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the tree features behind a sapling block: from the block's fields,
 * from grower objects held in those fields (both their fields and their
 * key-returning methods sampled over several random seeds), and failing that
 * from configured features named after the sapling.
 */
public final class SaplingTrees {
    private SaplingTrees() {}

    /**
     * The tree feature(s) behind one sapling block.
     *
     * <p>{@code saplings} is the base — one cell, or the four-cell square a wide
     * species needs — and {@code base} its first cell.
     *
     * <p>{@code trees} is ranked, most often handed out by a grower first. It is
     * empty, with {@code needsSquare} set, when only a mega tree is known and
     * the square is missing.
     */
    public record Styles(Block sapling, BlockPos base, List<BlockPos> saplings, boolean mega, List<Identifier> trees,
                         boolean needsSquare) {}

    /**
     * Matches a path ending in _bees with an optional numeric suffix, where group 1 is the plain
     * tree path. For example, "birch_bees_0002" gives "birch".
     */
    private static final Pattern BEES = Pattern.compile("(.*)_bees(?:_\\d+)?");

    @Nullable
    public static Styles of(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return null;
        Block block = state.getBlock();
        Registry<ConfiguredFeature<?, ?>> configured =
            level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE);
        // Small and mega are kept apart.
        Set<Identifier> small = new LinkedHashSet<>();
        Set<Identifier> large = new LinkedHashSet<>();
        // How often each feature key was handed out by a grower across random seeds.
        Map<Identifier, Integer> often = new HashMap<>();
        // Scanning stops at Block.class, so only the fields of the sapling's own subclasses are
        // read.
        scan(block, Block.class, small, large, often, true);
        // The sort is stable. Keys found only in fields count zero and keep their discovery order
        // behind the sampled ones.
        small = ranked(small, often);
        large = ranked(large, often);
        // Name matching is only the fallback when neither fields nor growers gave any key.
        if (small.isEmpty() && large.isEmpty()) {
            byName(configured, BuiltInRegistries.BLOCK.getKey(block), small);
        }
        // Drop whatever is not actually a tree. Order kept, so the most likely stays first.
        small.removeIf(id -> !tree(configured, id));
        large.removeIf(id -> !tree(configured, id));
        if (small.isEmpty() && large.isEmpty()) return null;
        // A mega tree is offered only when a full 2x2 of this same block exists. The base then
        // becomes that square's minimum-x, minimum-z corner.
        List<BlockPos> square = square(level, pos, block);
        // With a square but no mega key, this falls through to the single-cell small tree.
        if (square != null && !large.isEmpty()) {
            return new Styles(block, square.get(0), square, true, tidy(large), false);
        }
        // Only a mega tree is known but there is no square of saplings.
        if (small.isEmpty()) return new Styles(block, pos, List.of(pos), false, List.of(), true);
        return new Styles(block, pos, List.of(pos), false, tidy(small), false);
    }

    /** The keys, most frequently handed out first. */
    private static Set<Identifier> ranked(Set<Identifier> ids, Map<Identifier, Integer> often) {
        List<Identifier> ranked = new ArrayList<>(ids);
        // Counts are sorted descending.
        ranked.sort((a, b) -> Integer.compare(
            often.getOrDefault(b, 0), often.getOrDefault(a, 0)));
        return new LinkedHashSet<>(ranked);
    }

    /** True if {@code id} is a configured feature whose feature is a recognised tree. */
    private static boolean tree(Registry<ConfiguredFeature<?, ?>> configured, Identifier id) {
        ConfiguredFeature<?, ?> cf = configured.getValue(id);
        return cf != null && TreeShapes.isTree(cf.feature());
    }

    /**
     * Collects configured-feature keys from the instance fields of {@code o}'s
     * classes up to {@code stop}. Fields whose name mentions "mega" count as
     * mega. On the block itself, grower-like field values are scanned and
     * sampled one level deeper.
     */
    private static void scan(Object o, Class<?> stop, Set<Identifier> small, Set<Identifier> large,
                             Map<Identifier, Integer> often, boolean block) {
        // Superclasses are walked up to, but excluding, stop and Object.
        for (Class<?> c = o.getClass(); c != null && c != stop && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static and primitive fields cannot hold a feature key.
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                Object v;
                try {
                    // Fields in classes closed to reflection throw here and are skipped.
                    f.setAccessible(true);
                    v = f.get(o);
                } catch (Exception closed) {
                    continue;
                }
                // Small versus mega is decided by the field name alone.
                boolean isMega = f.getName().toLowerCase(Locale.ROOT).contains("mega");
                Identifier id = featureOf(v);
                if (id != null) {
                    (isMega ? large : small).add(id);
                } else if (block && v != null && looksLikeGrower(v)) {
                    scan(v, Object.class, small, large, often, false);
                    ask(v, small, large, often);
                }
            }
        }
    }

    /** True if the value's class or any superclass has "grower" in its name. */
    private static boolean looksLikeGrower(Object v) {
        String name = v.getClass().getName().toLowerCase(Locale.ROOT);
        if (name.contains("grower")) return true;
        for (Class<?> c = v.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().toLowerCase(Locale.ROOT).contains("grower")) return true;
        }
        return false;
    }

    /** The configured-feature key a value refers to (directly, in an Optional, or via a bound holder), or null. */
    @Nullable
    private static Identifier featureOf(Object v) {
        // An empty Optional becomes null, which yields null.
        if (v instanceof Optional<?> opt) v = opt.orElse(null);
        if (v instanceof ResourceKey<?> key) {
            return key.isFor(Registries.CONFIGURED_FEATURE) ? key.identifier() : null;
        }
        // Unbound holders are skipped. A bound holder without a key also yields null.
        if (v instanceof Holder<?> holder && holder.isBound() && holder.value() instanceof ConfiguredFeature) {
            return holder.unwrapKey().map(ResourceKey::identifier).orElse(null);
        }
        return null;
    }

    /**
     * Calls the grower's key-returning methods — {@code (RandomSource, boolean)}
     * for small trees, {@code (RandomSource)} for mega ones — over a range of
     * seeds, counting how often each key comes back.
     */
    private static void ask(Object grower, Set<Identifier> small, Set<Identifier> large,
                            Map<Identifier, Integer> often) {
        for (Class<?> c = grower.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || !ResourceKey.class.isAssignableFrom(m.getReturnType())) {
                    continue;
                }
                Class<?>[] p = m.getParameterTypes();
                // Only these two exact shapes are sampled. Other key-returning methods are
                // ignored.
                boolean withFlowers = p.length == 2 && RandomSource.class.isAssignableFrom(p[0])
                    && p[1] == boolean.class;
                boolean big = p.length == 1 && RandomSource.class.isAssignableFrom(p[0]);
                if (!withFlowers && !big) continue;
                try {
                    m.setAccessible(true);
                } catch (RuntimeException closed) {
                    continue;
                }
                // 64 seeds, with both flower flags for the two-argument form, means up to 128
                // calls per method. The same key from different methods adds to one count.
                for (int seed = 0; seed < 64; seed++) {
                    for (int flowers = 0; flowers < (withFlowers ? 2 : 1); flowers++) {
                        try {
                            Object r = withFlowers
                                ? m.invoke(grower, RandomSource.create(seed), flowers == 1)
                                : m.invoke(grower, RandomSource.create(seed));
                            Identifier id = featureOf(r);
                            if (id != null) {
                                (big ? large : small).add(id);
                                often.merge(id, 1, Integer::sum);
                            }
                        } catch (Exception odd) {
                            // break leaves only the flower loop, so a throwing call skips the rest
                            // of that seed and the next seed is still tried.
                            break;
                        }
                    }
                }
            }
        }
    }

    /** Tree features in the sapling's namespace whose path contains the sapling's stem name. */
    private static void byName(Registry<ConfiguredFeature<?, ?>> configured, Identifier block, Set<Identifier> out) {
        // For example, "potted_cherry_sapling" gives the stem "cherry".
        String stem = block.getPath().replaceFirst("^potted_", "")
            .replaceFirst("_(sapling|propagule|seedling|sprout|fungus|mushroom|seed|seeds)$", "");
        // If neither prefix nor suffix was removed, the block is not named like a sapling and
        // nothing is added.
        if (stem.isEmpty() || stem.equals(block.getPath())) return;
        for (Map.Entry<ResourceKey<ConfiguredFeature<?, ?>>, ConfiguredFeature<?, ?>> e : configured.entrySet()) {
            Identifier id = e.getKey().identifier();
            // This is a plain substring test, so every path in the namespace containing the stem
            // counts.
            if (id.getNamespace().equals(block.getNamespace()) && TreeShapes.isTree(e.getValue().feature())
                && id.getPath().contains(stem)) {
                out.add(id);
            }
        }
    }

    /** Drops bee-nest variants when the plain tree, or another variant of it, is already listed. */
    private static List<Identifier> tidy(Set<Identifier> ids) {
        List<Identifier> out = new ArrayList<>();
        for (Identifier id : ids) {
            Matcher m = BEES.matcher(id.getPath());
            // A bee variant is dropped if its plain tree appears anywhere in ids, even later in
            // the order.
            if (m.matches() && ids.contains(Identifier.fromNamespaceAndPath(id.getNamespace(), m.group(1)))) continue;
            if (m.matches()) {
                Identifier plain = Identifier.fromNamespaceAndPath(id.getNamespace(), m.group(1));
                if (out.contains(plain)) continue;
            }
            // Only the first bee variant of each plain tree is kept. For example, with
            // "oak_bees_1" then "oak_bees_2", only the first stays.
            boolean twin = false;
            for (Identifier kept : out) {
                Matcher k = BEES.matcher(kept.getPath());
                if (m.matches() && k.matches() && k.group(1).equals(m.group(1))
                    && kept.getNamespace().equals(id.getNamespace())) {
                    twin = true;
                }
            }
            if (!twin) out.add(id);
        }
        return out;
    }

    @Nullable
    private static List<BlockPos> square(ServerLevel level, BlockPos pos, Block block) {
        // Tries the four 2x2 squares that contain pos, starting with pos as the corner, and
        // returns the first that is full.
        for (int dx = 0; dx >= -1; dx--) for (int dz = 0; dz >= -1; dz--) {
            BlockPos corner = pos.offset(dx, 0, dz);
            // The corner is first and is the minimum x and z, followed by +x, +z and +x+z.
            List<BlockPos> cells = List.of(corner, corner.east(), corner.south(), corner.south().east());
            if (cells.stream().allMatch(p -> level.getBlockState(p).is(block))) return cells;
        }
        return null;
    }
}
