package com.torlevik.biomepalette.item;

import com.torlevik.biomepalette.BPConfig;
import com.torlevik.biomepalette.api.BlockStandIn;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintableBlocks;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Biome paint tool: sneak-use opens the settings screen, use paints the stored biome tint onto the targeted
 * block, or onto a sphere of blocks for the area variant.
 */
public class BiomePaintItem extends class_1792 {
    /** Whether this variant paints a sphere of blocks per use. */
    private final boolean area;

    public BiomePaintItem(class_1792.class_1793 properties, boolean area) {
        super(properties);
        this.area = area;
    }

    public boolean isArea() {
        return area;
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 level, List<class_2561> tooltip, class_1836 flag) {
        tooltip.add(class_2561.method_43471("tooltip.biomepalette.paint.controls").method_27692(net.minecraft.class_124.field_1080));
        if (!PaintToolData.configured(stack)) {
            tooltip.add(class_2561.method_43471("tooltip.biomepalette.paint.unconfigured"));
            return;
        }
        PaintToolData settings = PaintToolData.read(stack);
        tooltip.add(settings.biome() == null
                ? class_2561.method_43471("tooltip.biomepalette.paint.original")
                : com.torlevik.biomepalette.tint.BiomeNames.display(settings.biome()));
        if (area) {
            tooltip.add(class_2561.method_43469("tooltip.biomepalette.paint.radius",
                    Math.max(PaintToolData.MIN_BUCKET_RADIUS, settings.radius())));
        }
        // The single-block tool always shows BOTH, because interact replaces its stored target
        // with BOTH.
        tooltip.add(class_2561.method_43471("screen.biomepalette.paint.target." + (area ? settings.target() : PaintToolData.BOTH)));
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1657 player = context.method_8036();
        if (player == null) {
            return class_1269.field_5811; // No player to check permissions against.
        }
        return interact(context.method_8045(), player, context.method_20287(),
                method_7872(context.method_8045(), player, class_3959.class_242.field_1347));
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_3965 hit = method_7872(level, player, class_3959.class_242.field_1347);
        class_1269 result = interact(level, player, hand, hit);
        return new class_1271<>(result, player.method_5998(hand));
    }

    /** Shared logic for using the tool on a block or in the air. */
    private class_1269 interact(class_1937 level, class_1657 player, class_1268 hand, class_3965 hit) {
        class_1799 stack = player.method_5998(hand);
        // Sneaking is checked before the configured check, so an unconfigured tool can still open
        // its screen. The screen opens only where level.field_9236 is set.
        if (player.method_5715()) {
            if (level.field_9236) {
                com.torlevik.biomepalette.client.screen.BiomePaintScreen.open(hand);
            }
            return class_1269.method_29236(level.field_9236);
        }
        if (!PaintToolData.configured(stack) || hit.method_17783() == class_239.class_240.field_1333) {
            return class_1269.field_5811;
        }
        if (player.method_7325() || !player.method_31549().field_7476) {
            return class_1269.field_5814;
        }
        // The cooldown is checked on both sides but only started on the server, after a swing.
        if (area && player.method_7357().method_7904(this)) {
            return class_1269.field_5814; // The short cooldown from the last swing has not expired yet.
        }
        // Painting happens on the logical server only.
        if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
            PaintToolData saved = PaintToolData.read(stack);
            // The single-block tool keeps the saved biome and blend but forces radius 0 and target
            // BOTH, whatever was saved for area use.
            PaintToolData settings = area ? saved : new PaintToolData(saved.biome(), 0, PaintToolData.BOTH, saved.blend());
            // Accept only biomes still registered in this world.
            if (settings.biome() != null && !serverLevel.method_30349().method_30530(net.minecraft.class_7924.field_41236)
                    .method_10250(settings.biome())) {
                serverPlayer.method_7353(class_2561.method_43471("message.biomepalette.missing_biome"), true);
                return class_1269.field_5814;
            }
            // The config cap applies first, then the floor, so the floor wins. A stored 8 with a
            // cap of 5 gives 5, a stored 0 gives 2, and a cap of 1 still gives 2.
            int radius = area
                    ? Math.max(PaintToolData.MIN_BUCKET_RADIUS, Math.min(settings.radius(), BPConfig.CONFIG.maxPaintRadius.get()))
                    : 0;
            int changed = 0;
            class_2338 center = hit.method_17777();
            ServerTintStore store = ServerTintStore.get(serverLevel);
            // Packed positions shared across the whole sphere, so each water column is walked at
            // most once per swing.
            it.unimi.dsi.fastutil.longs.LongSet visitedWater = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
            for (class_2338 cursor : class_2338.method_10097(center.method_10069(-radius, -radius, -radius),
                    center.method_10069(radius, radius, radius))) {
                // Trims the cube to a sphere by comparing against radius squared. At radius 2 the
                // cube holds 125 positions, and the corners are skipped.
                if (cursor.method_10262(center) > radius * radius || !canPaint(serverLevel, serverPlayer, cursor, hit, stack)) {
                    continue;
                }
                class_2680 state = BlockStandIn.of(serverLevel, cursor, serverLevel.method_8320(cursor));
                boolean water = state.method_26227().method_15767(class_3486.field_15517);
                // The area tool paints water a whole vertical column at a time.
                if (area && water && settings.target() != PaintToolData.BLOCKS) {
                    if (visitedWater.contains(cursor.method_10063())) {
                        continue; // This column was already walked; its water is painted once, not once per layer.
                    }
                    changed += paintColumn(serverLevel, serverPlayer, cursor, hit, stack, settings, store, visitedWater);
                    continue;
                }
                boolean blocks = TintableBlocks.canTint(state, serverPlayer.method_5667());
                // The water flag comes from the fluid state, so with target BLOCKS a waterlogged
                // tintable block is skipped.
                boolean eligible = switch (settings.target()) {
                    case PaintToolData.BLOCKS -> blocks && !water;
                    case PaintToolData.WATER -> water;
                    default -> blocks || water;
                };
                if (eligible) {
                    changed += setTint(store, cursor, settings.biome(), settings.blend());
                }
            }
            if (area) {
                // Short cooldown between area swings; it is tracked per item.
                serverPlayer.method_7357().method_7906(this, 5);
            }
        }
        return class_1269.method_29236(level.field_9236);
    }

    /** True when both the server and this mod's configuration allow the player to paint this exact block. */
    private static boolean canPaint(class_3218 level, class_3222 player, class_2338 pos, class_3965 hit, class_1799 stack) {
        // Every condition must pass for each position on its own, so one swing can paint part of a
        // sphere.
        if (level.method_31606(pos) || !level.method_22340(pos) || !level.method_8621().method_11952(pos)
                || !level.method_8505(player, pos) || !player.method_7343(pos, hit.method_17780(), stack)) {
            return false;
        }
        class_2680 state = BlockStandIn.of(level, pos, level.method_8320(pos));
        // The blacklist is matched against the registry id string of the BlockStandIn state.
        // Blocks implementing class_2343 also need allowBlockEntities.
        return !BPConfig.CONFIG.blacklist.get().contains(class_7923.field_41175.method_10221(state.method_26204()).toString())
                && (!(state.method_26204() instanceof class_2343) || BPConfig.CONFIG.allowBlockEntities.get());
    }

    /**
     * Stores the tint at the position unless it is already stored there.
     *
     * @param pos the already-validated paintable block position
     * @return 1 if this block was changed, otherwise 0
     */
    private static int setTint(ServerTintStore store, class_2338 pos, @Nullable class_2960 biome, int blend) {
        // With a null biome the expected blend is 0 whatever blend was requested, so clearing an
        // already cleared block counts as unchanged.
        if (java.util.Objects.equals(store.get(pos), biome)
                && store.blendAt(pos) == (biome == null ? 0 : blend)) {
            return 0;
        }
        // paintColumn passes a cursor that keeps moving, so the position goes through method_10062
        // before it is kept.
        store.set(pos.method_10062(), biome, blend);
        return 1;
    }

    /**
     * Paints the starting water block and the connected water directly above and below it.
     *
     * @return the number of blocks whose stored tint actually changed
     */
    private static int paintColumn(class_3218 level, class_3222 player, class_2338 seed, class_3965 hit,
                                   class_1799 stack, PaintToolData settings, ServerTintStore store,
                                   it.unimi.dsi.fastutil.longs.LongSet visited) {
        int changed = 0;
        // The downward pass starts at the seed itself and the upward pass one block above, so the
        // seed is visited once.
        for (int direction : new int[]{-1, 1}) {
            class_2338.class_2339 cursor = seed.method_25503();
            if (direction == 1) {
                cursor.method_10100(0, 1, 0);
            }
            // visited.add fails on a position another column already took, which ends this walk
            // instead of repainting it.
            while (canPaint(level, player, cursor, hit, stack)
                    && level.method_8320(cursor).method_26227().method_15767(class_3486.field_15517)
                    && visited.add(cursor.method_10063())) {
                changed += setTint(store, cursor, settings.biome(), settings.blend());
                cursor.method_10100(0, direction, 0);
            }
        }
        return changed;
    }
}
