package com.torlevik.natureworkshop.tree;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.AbstractHugeMushroomFeature;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.HugeFungusConfiguration;
import net.minecraft.world.level.levelgen.feature.HugeFungusFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

import org.jetbrains.annotations.Nullable;

/**
 * Tree shapes on demand: place a configured tree feature into a capturing world and get back
 * the placed blocks as a shape.
 */
public final class TreeShapes {
    /**
     * Payload guard, shared with {@link TreePackets.TreeShape}'s wire codec.
     */
    static final int MAX_BLOCKS = 32_768;

    private TreeShapes() {
    }

    /**
     * Relative block positions and what goes in them, origin block at the base.
     */
    public record Shape(List<BlockPos> offsets, List<BlockState> states) {
        boolean isEmpty() {
            return this.offsets.isEmpty();
        }
    }

    /**
     * Tree-ish features recognized by type or by class name; fallen logs and street trees
     * don't count.
     *
     * @param feature The feature to check
     * @return {@code true} for anything the shape grower knows how to grow
     */
    static boolean isTree(Feature<?> feature) {
        // Tree, huge mushroom and huge fungus features match by type before any name check.
        if (feature instanceof TreeFeature
                || feature instanceof AbstractHugeMushroomFeature
                || feature instanceof HugeFungusFeature) return true;
        // Other features whose class name mentions a tree, minus fallen logs and street trees.
        String name = feature.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        // Locale.ROOT makes the lowercasing the same under any default locale, so the substring
        // tests don't depend on it.
        return name.contains("tree") && !name.contains("fallen") && !name.contains("street");
    }

    /**
     * Grow a tree on the server, capture the blocks.
     *
     * @param level The server level in question
     * @param id    The tree feature
     * @param seed  Each grow is a different tree
     * @return The shape, or {@code null} when the feature is unknown or not a tree
     */
    @Nullable
    public static Shape grow(ServerLevel level, Identifier id, long seed) {
        Registry<ConfiguredFeature<?, ?>> features =
                level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE);
        ConfiguredFeature<?, ?> feature = features.getValue(id);
        if (feature == null || !isTree(feature.feature())) return null;
        // Grow at a fixed origin, at least 8 above the world's bottom and no lower than y 70.
        BlockPos base = new BlockPos(0, Math.max(level.getMinY() + 8, 70), 0);
        // For example, a world bottom of 0 gives y 70, and a bottom of 100 gives y 108.
        CaptureWorld world = CaptureWorld.at(level, base.getY(), groundFor(feature));
        try {
            // RandomSource.create(seed) is deterministic, so a preview and a later plant with the
            // same seed start from the same random sequence.
            feature.place(world.level(), level.getChunkSource().getGenerator(), RandomSource.create(seed), base);
        } catch (Throwable ignored) {
            // A tree that blows up partway still yields what it placed.
        }
        List<BlockPos> offsets = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : world.placed.entrySet()) {
            // Air and anything below the origin, such as the ground, are left out.
            if (e.getValue().isAir() || e.getKey().getY() < base.getY()) continue;
            // Stopping at MAX_BLOCKS keeps the shape within what the TreeShape codec will read
            // back.
            if (offsets.size() >= MAX_BLOCKS) break;
            offsets.add(e.getKey().subtract(base));
            states.add(e.getValue());
        }
        return new Shape(offsets, states);
    }

    /**
     * Re-aim a shape: every block turned {@code turn} quarter turns clockwise (seen from
     * above) about the origin block, states rotated to match. A mega tree turns about the
     * center of its 2x2 patch instead.
     *
     * @param shape The shape to aim
     * @param turn  Quarter turns, any integer (normalized)
     * @param mega  2x2-footprint tree or not
     * @return The re-aimed shape (the one passed through when {@code turn} normalizes to 0)
     */
    public static Shape turned(Shape shape, int turn, boolean mega) {
        // floorMod maps negative turns into 0..3, so -1 becomes 3.
        turn = Math.floorMod(turn, 4);
        if (turn == 0) return shape;
        Rotation rot =
                switch (turn) {
                    case 1 -> Rotation.CLOCKWISE_90;
                    case 2 -> Rotation.CLOCKWISE_180;
                    // Three clockwise quarter turns are the same as one counterclockwise turn.
                    default -> Rotation.COUNTERCLOCKWISE_90;
                };
        List<BlockPos> offsets = new ArrayList<>(shape.offsets.size());
        List<BlockState> states = new ArrayList<>(shape.states.size());
        for (int i = 0; i < shape.offsets.size(); i++) {
            BlockPos p = shape.offsets.get(i);
            // One clockwise quarter turn: (x, z) -> (-z, x), shifted by one for mega trees.
            int x = p.getX(), z = p.getZ();
            for (int k = 0; k < turn; k++) {
                // For a mega tree each step is (x, z) -> (1 - z, x). This maps the 2x2 patch onto
                // itself: (0,0) -> (1,0) -> (1,1) -> (0,1) -> (0,0).
                int nx = (mega ? 1 : 0) - z;
                z = x;
                x = nx;
            }
            offsets.add(new BlockPos(x, p.getY(), z));
            states.add(shape.states.get(i).rotate(rot));
        }
        return new Shape(offsets, states);
    }

    /**
     * The ground a feature grows on - a huge fungus's valid base block; everything else
     * gets grass.
     */
    private static BlockState groundFor(ConfiguredFeature<?, ?> feature) {
        // A huge fungus grows on its own configured base block; any other feature gets grass.
        if (feature.config() instanceof HugeFungusConfiguration fungus)
            return fungus.validBaseState;
        return Blocks.GRASS_BLOCK.defaultBlockState();
    }

    /**
     * The blocks in a shape that would replace something in the real world. Air, replaceable
     * blocks, leaves, saplings and the sapling positions themselves never count.
     *
     * @param level    The planting world
     * @param shape    The shape about to be stamped
     * @param base     Planting spot, the tree's origin block
     * @param saplings Every sapling the planting will uproot (always spares their blocks)
     * @return Parallel to the shape's offsets
     */
    public static boolean[] collisions(
            ServerLevel level,
            Shape shape,
            BlockPos base,
            List<BlockPos> saplings) {
        boolean[] out = new boolean[shape.offsets.size()];
        for (int i = 0; i < out.length; i++) {
            BlockPos at = base.offset(shape.offsets.get(i));
            BlockState there = level.getBlockState(at);
            // Sapling positions are spared even when occupied, because plant clears them before it
            // sets any blocks.
            if (saplings.contains(at)) continue;
            out[i] = !there.isAir() && !there.canBeReplaced()
                    && !there.is(BlockTags.LEAVES)
                    && !there.is(BlockTags.SAPLINGS);
        }
        return out;
    }

    /**
     * Grow our chosen tree on the real server and set it in the world, turned as shown and
     * skipping blocks that would replace something.
     *
     * @param level   The server level
     * @param id      The tree feature
     * @param seed    The grow seed the preview showed
     * @param turn    Quarter turns, any integer (normalized)
     * @param sapling The sapling patch being uprooted
     * @return Blocks set
     */
    public static int plant(
            ServerLevel level, Identifier id, long seed, int turn, SaplingTrees.Styles sapling) {
        Shape shape = grow(level, id, seed);
        // With nothing to grow, the saplings stay in place and 0 is returned.
        if (shape == null || shape.isEmpty()) return 0;
        shape = turned(shape, turn, sapling.mega());

        BlockPos base = sapling.base();
        // Collisions are checked before the saplings are removed. Their spots are excluded by
        // position, not by the block found there.
        boolean[] blocked = collisions(level, shape, base, sapling.saplings());
        // Remove the saplings first, then set every unblocked block inside the world bounds.
        for (BlockPos p : sapling.saplings()) {
            // Clearing comes before setting, so tree blocks that land on a sapling spot are not
            // erased afterwards.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        int set = 0;
        for (int i = 0; i < shape.offsets.size(); i++) {
            if (blocked[i]) continue;
            BlockPos at = base.offset(shape.offsets.get(i));
            // Blocks outside the world's height are dropped rather than set.
            if (!level.isInWorldBounds(at)) continue;
            // Only calls that report a change are counted.
            if (level.setBlock(at, shape.states.get(i), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) set++;
        }
        return set;
    }

    /**
     * A friendly name from the feature id's path: "acacia_tree" becomes "Acacia",
     * "dark_oak_planted" becomes "Dark Oak".
     *
     * @param id The configured feature id
     * @return The display name
     */
    public static String name(Identifier id) {
        // Only the last path segment.
        String path = id.getPath().substring(id.getPath().lastIndexOf('/') + 1);
        // Bee-nest variants ("mega_jungle_tree_bees_002") read as their tree plus a
        // nest chance - otherwise they are identically named beside the real tree.
        Matcher bees = Pattern.compile("(.*)_bees(?:_(\\d+))?").matcher(path);
        // For example, "mega_jungle_tree_bees_002" gives "Mega Jungle, bee nest 0.2%", since 0.002
        // moves two places to 0.2. A plain "_bees" suffix with no digits adds no percentage.
        if (bees.matches()) {
            String chance = bees.group(2);
            String pct = chance == null
                    ? ""
                    : " " + new BigDecimal("0." + chance).movePointRight(2).stripTrailingZeros().toPlainString()
                    + "%";
            // Each recursive call gets a shorter path, so the recursion ends.
            return name(Identifier.fromNamespaceAndPath(id.getNamespace(), bees.group(1))) + ", bee nest" + pct;
        }
        String[] words = java.util.Arrays.stream(path.split("_"))
                .filter(word -> !word.equals("tree") && !word.equals("trees"))
                .toArray(String[]::new);
        // A path made only of "tree" or "trees" falls back to "Tree".
        if (words.length == 0) words = new String[]{"tree"};
        // Trailing machinery words ("planted", "feature", ...) are dropped, keeping at
        // least one word.
        int end = words.length;
        // For example, "dark_oak_planted" stops at "dark oak", while a lone "planted" stays as
        // "Planted".
        while (end > 1
                && java.util.Set.of("tree", "planted", "feature", "configured", "grown")
                .contains(words[end - 1]))
            end--;
        StringBuilder out = new StringBuilder();
        for (String w : java.util.Arrays.copyOf(words, end)) {
            // Empty words from doubled underscores are skipped.
            if (w.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return out.toString();
    }
}
