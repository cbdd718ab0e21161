/*
 * Reads the brush settings from the stack's "Shaper" tag and, on a non-sneaking use that hits a
 * shapeable block, lets reach pick the target cells (a square of radius brush, or a flood fill for
 * brush 3) and shape rewrite each one. Puddles keep their depth in the block's DEPTH property and
 * their look and speed in ShapedWater. Water blocks and waterlogged glass panels get a packed code
 * with pixels and a fluid level derived from those pixels. All changed cells are collected in
 * order and sent in one ShapedWaterNews message.
 */
package com.torlevik.natureworkshop.wavecaster;

import com.torlevik.natureworkshop.trowel.LoweredBlock;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.block.GlassPanelBlock;
import com.torlevik.terrariums.world.ShapedWater;
import com.torlevik.terrariums.world.ShapedWaterNews;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_2404;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

/**
 * A brush that sets the depth, look and flow speed of water and puddles. A use
 * shapes the cells around the aimed one; sneak-use opens the controls. Changes
 * go to the shared {@code ShapedWater} store and are sent to the clients.
 */
public class WaterShaperItem extends class_1792 {
    /**
     * Cap on the cells the fill brush collects; the square brushes reach at most 5x5 = 25 cells,
     * so only the fill needs it.
     */
    public static final int POOL = 256;

    /**
     * The brush's controls, stored in the stack's "Shaper" tag. Depth is in
     * pixels, 0 keeping each cell's current depth.
     */
    public record Settings(int depth, int look, int brush, boolean reset, int speed) {
        /**
         * Used when a stack has no "Shaper" tag: keeps depth, look and speed, uses a 3x3 square
         * and does not reset.
         */
        public static final Settings DEFAULT = new Settings(0, -1, 1, false, -1);
        /**
         * Clamps every field, so read can pass raw tag values: depth 20 becomes 16, brush -2
         * becomes 0, and a speed past the end of SPEEDS becomes its last index.
         */
        public Settings {
            depth = Math.max(0, Math.min(16, depth));
            look = Math.max(-1, Math.min(8, look));
            // -1 keeps each cell's own current speed.
            speed = Math.max(-1, Math.min(com.torlevik.terrariums.world.ShapedWater.SPEEDS.length - 1, speed));
            brush = Math.max(0, Math.min(3, brush));
        }
    }

    public WaterShaperItem(class_1792.class_1793 props) {
        super(props);
    }

    /**
     * The legacy multiply is done in ints before the float divide: Depth 9 gives 144/9 = 16
     * pixels, Depth 4 gives 64/9 ≈ 7.11, rounded to 7.
     */
    public static Settings read(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        if (tag == null || !tag.method_10545("Shaper")) return Settings.DEFAULT;
        class_2487 s = tag.method_10562("Shaper");
        // Stacks without DepthPx carry the older Depth value, rescaled to pixels.
        int depth = s.method_10545("DepthPx") ? s.method_10550("DepthPx")
                : Math.round(s.method_10550("Depth") * 16 / 9f);
        return new Settings(depth, s.method_10550("Look"),
                s.method_10550("Brush"), s.method_10577("Reset"),
                // -1 when absent: keep each cell's own speed.
                s.method_10545("Speed") ? s.method_10550("Speed") : -1);
    }

    /** Stores the settings in the stack's "Shaper" tag. */
    public static void write(class_1799 stack, Settings settings) {
        // Always writes DepthPx, so a stack saved here is never read through the legacy Depth path
        // again.
        class_2487 s = new class_2487();
        s.method_10569("DepthPx", settings.depth());
        s.method_10569("Look", settings.look());
        s.method_10569("Brush", settings.brush());
        s.method_10556("Reset", settings.reset());
        s.method_10569("Speed", settings.speed());
        stack.method_7948().method_10566("Shaper", s);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // A sneak-use only opens the editor, and only where level.field_9236 is set, where the
        // opener hook is installed; nothing is shaped on either side.
        if (player.method_5715()) {
            if (level.field_9236) ShaperEditing.open(hand);
            return class_1271.method_29237(stack, level.field_9236);
        }
        class_3965 hit = method_7872(level, player, class_3959.class_242.field_1347);
        // The hit must be a block hit on water or a puddle, otherwise the aim notice is sent from
        // the non-client side only and the stack is returned unchanged.
        if (hit.method_17783() != class_239.class_240.field_1332 || !shapeable(level, hit.method_17777())) {
            if (!level.field_9236) Notices.tell(player,
                    class_2561.method_43471("message.natureworkshop.shaper_aim"), true);
            return class_1271.method_22430(stack);
        }
        // Shaping runs on the server level only; the sound plays only when at least one cell
        // changed.
        if (level instanceof class_3218 server) {
            int done = shape(server, hit.method_17777(), read(stack));
            Notices.tell(player, class_2561.method_43469(done > 0
                    ? "message.natureworkshop.shaper_done" : "message.natureworkshop.shaper_none", done), true);
            if (done > 0) server.method_8396(null, hit.method_17777(), class_3417.field_14834,
                    class_3419.field_15248, 0.5f, 1.4f);
        }
        return class_1271.method_29237(stack, level.field_9236);
    }

    /** Water, or a lowered block holding a puddle. */
    private static boolean shapeable(class_1937 level, class_2338 pos) {
        // Checked for the aimed cell here and for every candidate in reach, so a brush never
        // spreads onto dry blocks.
        return level.method_8316(pos).method_15767(class_3486.field_15517)
                || LoweredBlock.isPuddle(level.method_8320(pos));
    }

    /** Applies the brush around a spot. Returns how many blocks were shaped. */
    public static int shape(class_3218 level, class_2338 at, Settings settings) {
        // changed maps each touched position to its new code, or -1 for a reset; the LinkedHashMap
        // keeps reach order for the message, and its size is the returned count.
        ShapedWater shaped = ShapedWater.of(level);
        Map<class_2338, Integer> changed = new LinkedHashMap<>();
        for (class_2338 p : reach(level, at, settings.brush())) {
            class_2680 state = level.method_8320(p);
            if (LoweredBlock.isPuddle(state)) {
                // A puddle: its depth goes in the block's DEPTH property, its look in the store.
                if (settings.reset()) {
                    shaped.remove(p);
                    level.method_8652(p, state.method_11657(LoweredBlock.DEPTH, 1), 3);
                    changed.put(p, -1);
                    continue;
                }
                // With no stored code, was is 0, and lookOf and speedOf of 0 supply what a kept
                // look or speed falls back to; puddle codes always store 0 pixels.
                int was = shaped.has(p) ? shaped.look(p) : 0;
                int look = ShapedWater.code(settings.look() >= 0 ? settings.look() : ShapedWater.lookOf(was), 0,
                        settings.speed() >= 0 ? settings.speed() : ShapedWater.speedOf(was));
                shaped.set(p, look);
                // A depth of 16 is written as 15, the largest DEPTH here; depth 0 leaves the block
                // alone.
                if (settings.depth() > 0) level.method_8652(p, state.method_11657(
                        LoweredBlock.DEPTH, Math.max(1, Math.min(15, settings.depth()))), 3);
                changed.put(p, look);
                continue;
            }
            // Only waterlogged panels with a WATER_DEPTH property count; a cell whose fluid is
            // water but whose block is neither plain water nor such a panel is skipped and not
            // counted.
            boolean panel = state.method_28498(GlassPanelBlock.WATER_DEPTH)
                    && state.method_11654(GlassPanelBlock.WATERLOGGED);
            if (!state.method_27852(class_2246.field_10382) && !panel) continue;
            if (settings.reset()) {
                shaped.remove(p);
                // A reset panel goes back to WATER_DEPTH 8, and plain water to the default water
                // state.
                if (panel) level.method_8652(p, state.method_11657(GlassPanelBlock.WATER_DEPTH, 8), 3);
                else level.method_8652(p, class_2246.field_10382.method_9564(), 3);
                changed.put(p, -1);
                continue;
            }
            // Example: look -1, depth 0 and speed -1 on a cell with no code give code(0, 0,
            // speedOf(0)).
            int was = shaped.has(p) ? shaped.look(p) : 0;
            int lookNow = settings.look() >= 0 ? settings.look()
                    : shaped.has(p) ? ShapedWater.lookOf(shaped.look(p)) : 0;
            // Depth 0 keeps the pixels already stored for the cell.
            int pixels = settings.depth() > 0 ? settings.depth()
                    : shaped.has(p) ? ShapedWater.pixelsOf(shaped.look(p)) : 0;
            int look = ShapedWater.code(lookNow, pixels,
                    settings.speed() >= 0 ? settings.speed() : ShapedWater.speedOf(was));
            shaped.set(p, look);
            // Pixels map to a fluid level of 1..8; without pixels the cell keeps
            // its current level.
            int depth = pixels > 0 ? Math.max(1, Math.min(8, Math.round(pixels * 9 / 16f)))
                    : level.method_8316(p).method_15761();
            if (panel) {
                level.method_8652(p, state.method_11657(GlassPanelBlock.WATER_DEPTH, depth), 3);
            } else {
                // Depth 8 writes 0, a full block; depth 5 writes 3.
                int eighths = depth >= 8 ? 0 : 8 - depth;  // the level property counts down from a full block
                level.method_8652(p, class_2246.field_10382.method_9564()
                        .method_11657(class_2404.field_11278, eighths), 3);
            }
            changed.put(p, look);
        }
        // Nothing is sent when the brush changed no cell.
        if (!changed.isEmpty()) ShapedWaterNews.send(level, changed);
        return changed.size();
    }

    /**
     * Brush 0 takes only the aimed cell, 1 a 3x3 square and 2 a 5x5 one, all on the aimed cell's
     * layer; any of them, the aimed one included, is dropped if not shapeable.
     */
    private static List<class_2338> reach(class_3218 level, class_2338 at, int brush) {
        List<class_2338> out = new ArrayList<>();
        if (brush < 3) {
            int r = brush;
            for (int dz = -r; dz <= r; dz++)
                for (int dx = -r; dx <= r; dx++) {
                    class_2338 p = at.method_10069(dx, 0, dz);
                    if (shapeable(level, p)) out.add(p);
                }
            return out;
        }
        // Fill brush: the connected shapeable cells on this layer, flood-filled
        // from the aimed cell, up to POOL of them.
        Set<class_2338> seen = new HashSet<>();
        // The start cell is taken without a check; neighbours are marked seen before the shapeable
        // test, so each cell is tested at most once.
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        queue.add(at);
        seen.add(at);
        // The cap is checked before each poll, so out never exceeds POOL even with cells still
        // queued.
        while (!queue.isEmpty() && out.size() < POOL) {
            class_2338 p = queue.poll();
            out.add(p);
            for (class_2350 d : class_2350.class_2353.field_11062) {
                class_2338 n = p.method_10093(d);
                if (seen.add(n) && shapeable(level, n)) queue.add(n);
            }
        }
        return out;
    }

    /**
     * Shows the reset line, or a summary in which depth 0 reads as keep and the look key is built
     * from the raw number, -1 included; speed is not shown, and the hint is always added.
     */
    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 level,
                            List<class_2561> lines, class_1836 flag) {
        super.method_7851(stack, level, lines, flag);
        Settings s = read(stack);
        class_2561 brushName = class_2561.method_43471("screen.natureworkshop.shaper_brush_" + s.brush());
        if (s.reset()) {
            lines.add(class_2561.method_43469("item.natureworkshop.wavecaster.reset", brushName)
                    .method_27692(class_124.field_1075));
        } else {
            class_2561 depth = s.depth() == 0
                    ? class_2561.method_43471("screen.natureworkshop.shaper_keep")
                    : class_2561.method_43469("screen.natureworkshop.shaper_pixels", s.depth());
            // Summary of depth, look and brush.
            lines.add(class_2561.method_43469("item.natureworkshop.wavecaster.summary", depth,
                    class_2561.method_43471("screen.natureworkshop.shaper_look_" + s.look()), brushName)
                    .method_27692(class_124.field_1075));
        }
        lines.add(class_2561.method_43471("item.natureworkshop.wavecaster.hint")
                .method_27692(class_124.field_1080));
    }
}
