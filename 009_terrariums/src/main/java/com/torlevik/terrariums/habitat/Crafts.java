package com.torlevik.terrariums.habitat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Habitat shapes that carve their interior with exact math and build their own exterior.
 */
public final class Crafts {

    private Crafts() {}

    /**
     * The sixteen material ids run without gaps from 0 to 15, so each value must stay unique.
     */
    static final int STEEL = 0;
    static final int DARK_IRON = 1;
    static final int BRASS = 2;
    static final int COPPER = 3;
    static final int VERDIGRIS = 4;
    static final int GOLD = 5;
    static final int ROSE_GOLD = 6;
    static final int OBSIDIAN = 7;
    static final int DEEPSLATE = 8;
    static final int BLACKSTONE = 9;
    static final int QUARTZ = 10;
    static final int MARBLE = 11;
    static final int OAK = 12;
    static final int DARK_OAK = 13;
    static final int BAMBOO = 14;
    static final int BONE = 15;

    /** One horizontal slice of a circular footing in a floor cell. */
    static void disc(Craft.Dress d, float r, float y0, float y1, byte cls) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                float dx = x + 0.5f - 8.0f;
                float dz = z + 0.5f - 8.0f;
                if (dx * dx + dz * dz > r * r) continue;
                d.box(x, y0, z, x + 1, y1, z + 1, cls);
            }
        }
    }

    /** A sphere-cut bowl with a flat floor and an open mouth. */
    public static final class PearlBowl extends Craft {
        /**
         * The sphere spans y 0.3 to 14.1. FLOOR and MOUTH cut it flat at 1 and 12, so the bowl has
         * a flat bottom and an open top instead of closing.
         */
        private static final float CY = 7.2f;
        private static final float R = 6.9f;
        private static final float FLOOR = 1.0f;
        private static final float MOUTH = 12.0f;

        @Override public int fixedSize() { return 16; }
        /**
         * Size 16 gives 2. Sizes below 8 still get at least 1.
         */
        @Override public int freeboard(int size) { return Math.max(1, size / 8); }

        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            return y >= FLOOR && y < MOUTH && sphere(x - 8f, y - CY, z - 8f, R);
        }

        @Override protected void dress(Craft.Dress d) {
            // A negative bottom skips all dressing for this cell.
            if (d.bottom() < 0) return;
            int low = d.bottom();
            d.plate(low, 0, FLOOR, (byte) 1);
            // a ring at the floor and a rim just above the top
            d.ring(low, low, low + 1, (byte) 8);
            d.ring(d.top(), d.top() + 0.5f, d.top() + 1.5f, (byte) 7);
            d.openFrom(d.top());
        }
    }

    /** A glass sphere on a stepped round plinth. */
    public static final class SnowGlobe extends Craft {
        /** Sphere center height, radius and floor in cell-local pixels. */
        public static final float CY = 9.0f, R = 6.4f, FLOOR = 4f;
        /**
         * Matches the plinth top plus one pixel. shakesAbove reports this height.
         */
        static final float BASE = 5f;

        @Override public int fixedSize() { return 16; }
        @Override public float shakesAbove() { return BASE; }
        @Override public String paneGlass() { return "block/tank/globe_glass"; }
        /** Snow on land, no bed block in an aquarium. */
        @Override public BlockState bed(boolean aquarium) {
            // Returns null in an aquarium, so callers must handle a missing bed block.
            return aquarium ? null : Blocks.SNOW_BLOCK.defaultBlockState();
        }

        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            return y >= FLOOR && sphere(x - 8f, y - CY, z - 8f, R);
        }

        @Override protected void dress(Craft.Dress d) {
            if (d.bottom() < 0) return;
            // Stepped round plinth under the sphere.
            disc(d, 5.75f, 0f, 1f, (byte) 1);
            disc(d, 4.75f, 1f, 2.5f, (byte) 1);
            disc(d, 5.25f, 2.5f, 3.25f, (byte) 6);
            disc(d, 5.5f, 3.25f, 4f, (byte) 1);
            d.ring(d.bottom(), 4.0f, 5.0f, (byte) 1);
            d.flush(d.bottom(), d.bottom(), d.bottom() + 1, (byte) 1);
        }

        /** The item model's scene: a snow drift and a small snow-capped tree. */
        @Override public List<Craft.Piece> itemScene() {
            String snow = "minecraft:block/snow";
            String bough = "minecraft:block/moss_block";
            List<Craft.Piece> p = new ArrayList<>();
            // Snow drift of three overlapping slabs.
            p.add(new Craft.Piece(2.9f, 4.0f, 4.9f, 13.1f, 5.2f, 11.1f, snow));
            p.add(new Craft.Piece(4.9f, 4.0f, 2.9f, 11.1f, 5.25f, 13.1f, snow));
            p.add(new Craft.Piece(3.7f, 4.0f, 3.7f, 12.3f, 5.3f, 12.3f, snow));
            // Trunk.
            p.add(new Craft.Piece(7.5f, 5.1f, 7.5f, 8.5f, 6.2f, 8.5f, "minecraft:block/spruce_log"));
            // Bough tiers {bottom, top, half width}, each capped with snow.
            float[][] tiers = { {6.0f, 7.4f, 2.4f}, {7.4f, 8.8f, 1.8f}, {8.8f, 10.0f, 1.2f}, {10.0f, 11.0f, 0.6f} };
            for (float[] t : tiers) {
                // Each tier is a square of half width t[2] around x and z 8. The tiers meet end to
                // end from y 6 to 11.
                p.add(new Craft.Piece(8f - t[2], t[0], 8f - t[2], 8f + t[2], t[1], 8f + t[2],
                        bough));
                // The top tier's half width 0.6 would give a cap of 0.3. The floor of 0.4 keeps
                // that cap from shrinking below the tier's own width.
                float cap = Math.max(0.4f, t[2] - 0.3f);
                p.add(new Craft.Piece(8f - cap, t[1], 8f - cap, 8f + cap, t[1] + 0.25f, 8f + cap, snow));
            }
            return p;
        }
    }

    /** A small fixed-size tank carved from coarse cells in the chosen outline. */
    public static final class Nano extends Craft {
        /** The outline of a nano tank. */
        public enum Shape { CUBE, TALL, WIDE }

        private final Shape shape;

        public Nano(Shape shape) { this.shape = shape; }
        public Shape shape() { return shape; }

        @Override public int fixedSize() { return shape == Shape.CUBE ? 4 : 8; }

        /** The cell is split into {@code fixedSize()} coarse cells per axis. */
        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            // This guard is required. Casting truncates toward zero, so without it x -1 would map
            // to coarse cell 0, and x 16 would map past the last cell.
            if (x < 0 || x >= 16 || y < 0 || y >= 16 || z < 0 || z >= 16) return false;
            // CUBE uses 4-pixel coarse cells, four per axis. TALL and WIDE use 2-pixel cells,
            // eight per axis.
            float cell = 16f / fixedSize();
            return keeps(shape, (int) (x / cell), (int) (y / cell), (int) (z / cell));
        }

        /** Whether the shape keeps the coarse cell {@code (cx, cy, cz)}. */
        public static boolean keeps(Shape shape, int cx, int cy, int cz) {
            return switch (shape) {
                case CUBE -> cx >= 0 && cx < 4 && cy >= 0 && cy < 4 && cz >= 0 && cz < 4;
                // TALL keeps 3 by 8 by 3 coarse cells, which is 6 by 16 by 6 pixels. WIDE keeps 8
                // by 4 by 3 cells, which is 16 by 8 by 6 pixels.
                case TALL -> cx >= 0 && cx < 3 && cz >= 0 && cz < 3 && cy >= 0 && cy < 8;
                case WIDE -> cx >= 0 && cx < 8 && cz >= 0 && cz < 3 && cy >= 0 && cy < 4;
            };
        }

        @Override protected void dress(Craft.Dress d) {}
    }

    /**
     * A round hourglass on a sand bed.  A single level holds a compact bulb; stacked, the bottom
     * level holds the bulb and the top level shows the upper glass.
     */
    public static final class Hourglass extends Craft {
        @Override public BlockState bed(boolean aquarium) {
            return Blocks.SAND.defaultBlockState();
        }
        @Override public int fixedSize() { return 16; }

        private static final List<Craft.View> COMPACT = List.of(Craft.View.BLOCK,
                new Craft.View(0, 0, 0, 16, true));
        private static final List<Craft.View> UPPER = List.of(new Craft.View(0, 0, 0, 16, true));

        @Override public boolean stacks() { return true; }

        @Override public List<Craft.View> views(Craft.Run run) {
            // A lone level shows the block plus the whole glass. In a stack, only the top level
            // shows glass and the others show the block.
            if (run.levels() == 1) return COMPACT;
            return run.level() == run.levels() - 1 ? UPPER : List.of(Craft.View.BLOCK);
        }

        /** The top level of a stack shows its own level; everything else shows level 0. */
        @Override public int shows(Craft.Run run) {
            return run.levels() > 1 && run.level() == run.levels() - 1 ? run.level() : 0;
        }

        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            float r;
            if (run.levels() == 1) {
                // Compact: an elliptical bulb between y 1 and 8.
                if (y < 1f || y >= 8f) return false;
                // t runs from about -0.79 at y 1 to 0.88 at y 8, so the bulb is widest, 6.4, at y
                // 4.3. The max(0) guards the square root against rounding below zero.
                float t = (y - 4.3f) / 4.2f;
                r = 6.4f * (float) Math.sqrt(Math.max(0, 1 - t * t));
            } else {
                // Stacked: only the bottom level holds the bulb, straight up to y 5 then narrowing.
                if (run.level() != 0 || y < 1f || y >= 16f) return false;
                // Straight at 6.6 up to y 5. The cosine then falls to 0 at y 16, where the clamp
                // below holds it at 1.5.
                r = y <= 5f ? 6.6f : 6.6f * (float) Math.cos((y - 5f) / 11f * Math.PI * 0.5);
            }
            // The clamp keeps at least a small column open at the narrow ends.
            r = Math.max(r, 1.5f);
            // The lowest pixel is pulled in one pixel from the radius, square.
            if (y < 2f && (Math.abs(x - 8f) > r - 1f || Math.abs(z - 8f) > r - 1f)) {
                return false;
            }
            // Applied on both axes, so the sliver is cut on all four sides.
            if (stub(Math.abs(x - 8f), r) || stub(Math.abs(z - 8f), r)) return false;
            return circle(x - 8f, z - 8f, r);
        }

        /**
         * Whether distance {@code d} falls in the outermost pixel column of radius {@code r}
         * where the circle leaves only a thin sliver; such slivers are cut.
         */
        private static boolean stub(float d, float r) {
            // edge is the centre of the outermost pixel column inside r. For r 5.7, edge is 5.5
            // and the chord half length there is about 1.497. That is under 1.5, so the column is
            // cut. For r 6.4 the chord is about 3.27, so the column stays.
            float edge = (float) Math.floor(r - 0.5f) + 0.5f;
            if (d < edge - 0.01f || d > r) return false;
            // Radii under 3 are never cut, so small cross sections near the neck keep their outer
            // pixels.
            return Math.sqrt(Math.max(0, r * r - edge * edge)) < 1.5
                    && r >= 3.0f;
        }

        @Override protected void dress(Craft.Dress d) {
            Craft.Run run = d.run();
            // Posts run through to the neighbouring level where the stack continues.
            float y0 = run.below() ? 0f : 1f, y1 = run.above() ? 16f : 15f;
            // Base and cap plates only at the ends of the stack.
            if (!run.below()) {
                d.box(1.0f, 0.0f, 1.0f, 15.0f, 1.0f, 15.0f, (byte) 1);
            }
            if (d.bottom() >= 0 && !run.below()) d.flush(d.bottom(), d.bottom(), d.bottom() + 1, (byte) 1);
            if (d.top() >= 0 && !run.above()) d.flush(d.top(), d.top(), d.top() + 1, (byte) 1);
            if (!run.above()) d.box(1.0f, 15.0f, 1.0f, 15.0f, 16.0f, 15.0f, (byte) 1);
            // A post at each corner.
            float[] at = { 1.5f, 13.5f };
            for (float px : at) for (float pz : at) {
                d.box(px, y0, pz, px + 1, y1, pz + 1, (byte) 1);
            }
        }
    }

    /**
     * A square hourglass built from a fixed part list {@link #PARTS}, scaled to fit one cell or
     * split across two stacked cells.
     */
    public static final class SquareHourglass extends Craft {
        @Override public BlockState bed(boolean aquarium) {
            return Blocks.SAND.defaultBlockState();
        }

        /** Model parts as {x0, y0, z0, x1, y1, z1, class} in model pixels. */
        private static final float[][] PARTS = {
            { 1.4f, 1f, 2f, 2f, 2f, 14f, 1 }, { 1.4f, 14f, 2f, 2f, 14.65f, 14f, 1 },
            { 14f, 1f, 2f, 14.6f, 2f, 14f, 1 }, { 14f, 14f, 2f, 14.6f, 14.65f, 14f, 1 },
            { 2f, 1f, 2f, 14f, 2f, 14f, 1 }, { 2f, 14f, 2f, 14f, 14.65f, 6f, 1 },
            { 2f, 14f, 7f, 14f, 14.65f, 14f, 1 }, { 2f, 14f, 6f, 4f, 14.65f, 7f, 1 },
            { 12f, 14f, 6f, 14f, 14.65f, 7f, 1 }, { 4f, 14f, 6f, 12f, 14.18f, 7f, 1 },
            { 2f, 1f, 1.4f, 14f, 2f, 2f, 1 }, { 2f, 14f, 1.4f, 14f, 14.65f, 2f, 1 },
            { 2f, 1f, 14f, 14f, 2f, 14.6f, 1 }, { 2f, 14f, 14f, 14f, 14.65f, 14.6f, 1 },
            { 1.4f, 25f, 2f, 2f, 26f, 14f, 1 }, { 1.4f, 38f, 2f, 2f, 38.65f, 14f, 1 },
            { 14f, 25f, 2f, 14.6f, 26f, 14f, 1 }, { 14f, 38f, 2f, 14.6f, 38.65f, 14f, 1 },
            { 2f, 25f, 2f, 14f, 26f, 14f, 1 }, { 2f, 38f, 2f, 14f, 38.65f, 6f, 1 },
            { 2f, 38f, 7f, 14f, 38.65f, 14f, 1 }, { 2f, 38f, 6f, 4f, 38.65f, 7f, 1 },
            { 12f, 38f, 6f, 14f, 38.65f, 7f, 1 }, { 4f, 38f, 6f, 12f, 38.18f, 7f, 1 },
            { 2f, 25f, 1.4f, 14f, 26f, 2f, 1 }, { 2f, 38f, 1.4f, 14f, 38.65f, 2f, 1 },
            { 2f, 25f, 14f, 14f, 26f, 14.6f, 1 }, { 2f, 38f, 14f, 14f, 38.65f, 14.6f, 1 },
            { 1.82f, 2f, 2f, 2f, 14f, 14f, 5 }, { 14f, 2f, 2f, 14.18f, 14f, 14f, 5 },
            { 2f, 2f, 1.82f, 14f, 14f, 2f, 5 }, { 2f, 2f, 14f, 14f, 14f, 14.18f, 5 },
            { 1.82f, 26f, 2f, 2f, 38f, 14f, 5 }, { 14f, 26f, 2f, 14.18f, 38f, 14f, 5 },
            { 2f, 26f, 1.82f, 14f, 38f, 2f, 5 }, { 2f, 26f, 14f, 14f, 38f, 14.18f, 5 },
            { 0f, -0.6f, 0f, 16f, 1f, 16f, 1 }, { 0.5f, 0.5f, 0.5f, 15.5f, 1f, 15.5f, 1 },
            { 1f, 14.65f, 1f, 15f, 15.7f, 15f, 1 }, { 2.5f, 15.7f, 2.5f, 13.5f, 17f, 13.5f, 1 },
            { 4f, 17f, 4f, 12f, 18.5f, 12f, 1 }, { 5.5f, 18.5f, 5.5f, 10.5f, 21.5f, 10.5f, 1 },
            { 5.2f, 19.65f, 5.2f, 10.8f, 20.35f, 10.8f, 1 }, { 4f, 21.5f, 4f, 12f, 23f, 12f, 1 },
            { 2.5f, 23f, 2.5f, 13.5f, 24.3f, 13.5f, 1 }, { 1f, 24.3f, 1f, 15f, 25f, 15f, 1 },
            { 0f, 38.65f, 0f, 16f, 40f, 16f, 1 }, { 0.5f, 40f, 0.5f, 15.5f, 40.45f, 15.5f, 1 }
        };

        /** Offset that lifts the model's lowest part to y 0, and the model's total height. */
        private static final float BASE = 0.6f, TALL = 41.05f;

        @Override public boolean ownGlass() { return true; }

        @Override public boolean stacks() { return true; }

        /** The model spans two cells in a two-level stack, otherwise one. */
        private static int blocks(Craft.Run run) { return run.levels() == 2 ? 2 : 1; }
        /**
         * One block gives about 0.39, and two blocks about 0.78. Either way, TALL maps exactly
         * onto the cells' total height.
         */
        private static float scale(Craft.Run run) { return 16f * blocks(run) / TALL; }
        private static int level(Craft.Run run) { return blocks(run) == 2 ? run.level() : 0; }
        /**
         * Scales about the cell centre, so the model shrinks toward x and z 8.
         */
        private static float across(float v, float s) { return (v - 8f) * s + 8f; }
        /** Model height to cell-local y on the given level. */
        private static float up(float v, float s, int level) {
            // Subtracting 16 per level puts level 1's parts in its own cell-local range.
            return (v + BASE) * s - 16f * level;
        }

        @Override public List<Craft.View> views(Craft.Run run) {
            // The glass views are 12 model pixels wide, which is the chamber width, scaled.
            float s = scale(run), a = 12f * s;
            float x = across(2f, s);
            int level = level(run);
            if (blocks(run) == 1) {
                return List.of(
                        new Craft.View(x, up(2f, s, 0), x, a, false),
                        new Craft.View(x, up(26f, s, 0), x, a, true));
            }
            return level == 0 ? List.of(new Craft.View(x, up(2f, s, 0), x, a, false))
                    : List.of(new Craft.View(x, up(26f, s, 1), x, a, true));
        }

        @Override public int shows(Craft.Run run) { return blocks(run) == 2 && run.level() == 1 ? 1 : 0; }

        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            // Only the lower chamber holds the habitat. The upper chamber is just a view.
            if (level(run) != 0) return false;
            float s = scale(run);
            float lo = across(2f, s), hi = across(14f, s);
            return x >= lo && x < hi && z >= lo && z < hi
                    && y >= up(2f, s, 0) && y < up(14f, s, 0);
        }

        @Override protected void dress(Craft.Dress d) {
            Craft.Run run = d.run();
            float s = scale(run);
            int level = level(run);
            // Each level emits the whole part list, shifted by its own level offset.
            for (float[] p : PARTS) {
                d.part(across(p[0], s), up(p[1], s, level), across(p[2], s),
                        across(p[3], s), up(p[4], s, level), across(p[5], s), (byte) p[6]);
            }
        }
    }

    /** A small caged lantern that stands on the floor or hangs from a chain. */
    public static final class Lantern extends Craft {
        private static final List<Craft.View> STANDING = List.of(
                new Craft.View(6, 1, 6, 4, false));
        private static final List<Craft.View> HUNG = List.of(
                new Craft.View(6, 4, 6, 4, false));

        @Override public int fixedSize() { return 4; }
        @Override public boolean hangs() { return true; }
        @Override public List<Craft.View> views(Craft.Run run) {
            return run.hanging() ? HUNG : STANDING;
        }

        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            // The hanging offset of 3 in dress lifts the cage floor top from 1 to 4. This matches
            // the +3 here, so the interior stays inside the cage.
            float y0 = run.hanging() ? 4f : 1f;
            return x >= 6 && x < 10 && y >= y0 && y < y0 + 4
                    && z >= 6 && z < 10;
        }

        @Override protected void dress(Craft.Dress d) {
            // A hung lantern sits three pixels higher.
            float b = d.run().hanging() ? 3f : 0f;
            d.box(5, b, 5, 11, b + 1, 11, (byte) 1);
            if (d.bottom() >= 0) d.ring(d.bottom(), b + 1, b + 1.5f, (byte) 1);
            float[] at = { 5, 10 };
            for (float px : at) for (float pz : at) d.box(px, b + 1, pz, px + 1, b + 5, pz + 1, (byte) 1);
            d.box(5, b + 5, 5, 11, b + 6, 11, (byte) 1);
            d.box(6, b + 6, 6, 10, b + 7, 10, (byte) 1);
            if (d.run().hanging()) {
                // Alternating chain links up to the top of the cell.
                for (float y = b + 7; y < 16; y += 2) {
                    d.box(7.5f, y, 7f, 8.5f, Math.min(16f, y + 1), 7.5f, (byte) 1);
                    d.box(7.5f, y, 8.5f, 8.5f, Math.min(16f, y + 1), 9f, (byte) 1);
                    d.box(7f, y + 1, 7.5f, 7.5f, Math.min(16f, y + 2), 8.5f, (byte) 1);
                    d.box(8.5f, y + 1, 7.5f, 9f, Math.min(16f, y + 2), 8.5f, (byte) 1);
                }
            } else {
                // Carrying handle on top.
                d.box(7, 7, 7.75f, 7.5f, 8.5f, 8.25f, (byte) 1);
                d.box(8.5f, 7, 7.75f, 9, 8.5f, 8.25f, (byte) 1);
                d.box(7, 8, 7.75f, 9, 8.5f, 8.25f, (byte) 1);
            }
        }
    }

    /** A tilted beam balance on a pillar; the left pan holds the habitat. */
    public static final class Balance extends Craft {
        /**
         * The left view matches the inside box. The right view sits on the lower pan's floor at y
         * 4.
         */
        private static final List<Craft.View> PANS = List.of(
                new Craft.View(1, 6, 5, 6, false),
                new Craft.View(9, 4, 5, 6, false));

        @Override public int accent() { return 1; }
        @Override public List<Craft.View> views(Craft.Run run) { return PANS; }

        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            // Must stay in step with the left pan: bottom top at 6 and rim at 10.
            return x >= 1 && x < 7 && y >= 6 && y < 10 && z >= 5 && z < 11;
        }

        @Override protected void dress(Craft.Dress d) {
            // Foot, pillar and head.
            d.box(4, 0, 4, 12, 1, 12, (byte) 2);
            d.box(6, 1, 6, 10, 2, 10, (byte) 1);
            d.box(7, 2, 7, 9, 12.5f, 9, (byte) 1);
            d.box(6.5f, 12.5f, 6.5f, 9.5f, 15, 9.5f, (byte) 2);
            // Beam arms and pan hangers, the right side lower.
            d.box(0.5f, 14, 7.5f, 6.5f, 15, 8.5f, (byte) 1);
            d.box(9.5f, 13, 7.5f, 15.5f, 14, 8.5f, (byte) 1);
            d.box(3.5f, 10.5f, 7.5f, 4.5f, 14, 8.5f, (byte) 1);
            d.box(11.5f, 8.5f, 7.5f, 12.5f, 13, 8.5f, (byte) 1);
            // Pan bottoms and top rims.
            d.box(0.5f, 5, 4.5f, 7.5f, 6, 11.5f, (byte) 1);
            d.box(0.5f, 10, 4.5f, 7.5f, 10.5f, 11.5f, (byte) 1);
            d.box(8.5f, 3, 4.5f, 15.5f, 4, 11.5f, (byte) 1);
            d.box(8.5f, 8, 4.5f, 15.5f, 8.5f, 11.5f, (byte) 1);
        }
    }

    /** A tank whose front bows outward in a parabola across the whole run. */
    public static final class Bowfront extends Craft {
        @Override public boolean joinsX() { return true; }
        @Override public boolean joinsZ() { return true; }
        @Override public int minSize() { return 8; }
        @Override public boolean stacks() { return true; }

        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            float gy = y + 16f * run.level();
            float gz = run.z(z);
            // The bottom 2 pixels, the top 1.5 pixels of the whole stack and the back pixel of the
            // run's depth are excluded.
            if (gy < 2 || gy >= 16f * run.levels() - 1.5f || gz >= run.depth() - 1) return false;
            // One curve spans the whole run, from -1 at one end to 1 at the other.
            float half = run.length() * 0.5f;
            // Dividing by half - 1 puts t at ±1 on x 1 and x length - 1, so one pixel at each end
            // stays outside.
            float t = (x - half) / (half - 1);
            if (Math.abs(t) > 1) return false;
            return gz > front(t, depth(run.length()));
        }

        private static float front(float t, float depth) {
            // The front sits at z 6 at both ends and bows forward to 6 - depth at the middle.
            // Depth 4 brings the centre to z 2.
            return 6 - depth * (1 - t * t);
        }

        /**
         * Concurrent because depth may be computed from more than one thread. Each length is
         * computed once.
         */
        private static final Map<Integer, Float> DEPTHS = new ConcurrentHashMap<>();

        /**
         * The deepest bow, stepping down from four pixels by 0.05, whose front rounds to the same
         * pixel on both sides of every block seam; cached per run length.
         */
        static float depth(int length) {
            return DEPTHS.computeIfAbsent(length, l -> {
                float half = l * 0.5f;
                // Thirty-one trials step down from 4 to 2.5. If none is clean, the full 4 is used.
                for (int k = 0; k <= 30; k++) {
                    float depth = 4f - k * 0.05f;
                    boolean clean = true;
                    // A run of 16 or less has no seams, so it always gets 4.
                    for (int seam = 16; seam < l && clean; seam += 16) {
                        float a = front((seam - 0.5f - half) / (half - 1), depth);
                        float b = front((seam + 0.5f - half) / (half - 1), depth);
                        // Compares the rounded front pixel just left and just right of the seam,
                        // so neighbouring blocks meet without a step.
                        clean = Math.ceil(a - 0.5f) == Math.ceil(b - 0.5f);
                    }
                    if (clean) return depth;
                }
                return 4f;
            });
        }

        @Override protected void dress(Craft.Dress d) {
            if (d.bottom() < 0) return;
            Craft.Run run = d.run();
            // The plate and floor ring are built only on the lowest level, and the rim and open
            // top only on the highest.
            if (!run.below()) {
                d.plate(d.bottom(), 0, 2, (byte) 1);
                d.ring(d.bottom(), d.bottom(), d.bottom() + d.cellPixels(), (byte) 1);
            }
            if (!run.above()) {
                d.ring(d.top(), d.top(), d.top() + 1.5f, (byte) 1);
                d.openFrom(d.top());
            }
        }
    }

    /** A horizontal cylinder with rounded ends, resting on two saddles. */
    public static final class Capsule extends Craft {
        private static final float CY = 8.5f, CZ = 8f, R = 6.4f, FLOOR = 4f;

        @Override public int minSize() { return 8; }
        @Override public boolean joinsX() { return true; }

        /** The tube's radius at x, rounding off within 2.5 pixels of either end. */
        private static float radius(float x, Craft.Run run) {
            // end is the distance from x 1 or from length - 1. A negative end lies outside the
            // tube and gives radius 0.
            float end = Math.min(x - 1, run.length() - 1 - x);
            if (end < 0) return 0;
            if (end >= 2.5f) return R;
            // At the very end, t is 1 and the radius is about 0.45 R, about 2.86. The ends are
            // rounded but never close to a point.
            float t = (2.5f - end) / 2.5f;
            return R * (float) Math.sqrt(Math.max(0, 1 - t * t * .8f));
        }

        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            return y >= FLOOR && circle(y - CY, z - CZ, radius(x, run));
        }

        @Override protected void dress(Craft.Dress d) {
            Craft.Run run = d.run();
            // Solid underside of the tube below the floor.
            d.fill((x, y, z) -> y < FLOOR && circle(y - CY, z - CZ, radius(x, run) + .3f), (byte) 1);
            // End bands at the first and last cells of the run.
            if (run.first()) d.ringX(2, 1, 2.5f, (byte) 1);
            if (run.last()) d.ringX(13, 13.5f, 15f, (byte) 1);
            // Two saddles.
            d.box(3, 0, 3, 5, 2.5f, 13, (byte) 1);
            d.box(11, 0, 3, 13, 2.5f, 13, (byte) 1);
        }
    }

    /** A long low tank with rounded front corners. */
    public static final class Panorama extends Craft {
        @Override public int minSize() { return 8; }
        @Override public boolean joinsX() { return true; }

        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            if (y < 2 || y >= 10 || z < 2 || z >= 14) return false;
            float l = run.length();
            if (x < 1 || x >= l - 1) return false;
            float cz = 6;
            // Round off the front corners on a four-pixel radius.
            if (z < cz) {
                // The corner circles are centred 4 pixels in from each end at z 6. At z 6 they
                // meet the straight sides, at x 1 and at length - 1.
                if (x < 5) return circle(x - 5, z - cz, 4);
                if (x >= l - 5) return circle(x - (l - 5), z - cz, 4);
            }
            return true;
        }

        @Override protected void dress(Craft.Dress d) {
            if (d.bottom() < 0) return;
            d.plate(d.bottom(), 0, 2, (byte) 1);
            d.ring(d.bottom(), d.bottom(), d.bottom() + d.cellPixels(), (byte) 1);
            d.ring(d.top(), d.top(), d.top() + 1.5f, (byte) 1);
            d.openFrom(d.top());
        }
    }

    /** A raised tank held out from a back wall on sloped brackets. */
    public static final class Cantilever extends Craft {
        /**
         * Interior depth runs from z 3 to 15, leaving the last pixel for the back wall.
         */
        private static final float FRONT = 3, BACK = 15;

        @Override public int minSize() { return 8; }
        @Override public boolean joinsX() { return true; }

        @Override protected boolean inside(float x, float y, float z, Craft.Run run) {
            return y >= 6 && y < 14.5f && z >= FRONT && z < BACK && x >= 1
                    && x < run.length() - 1;
        }

        @Override protected void dress(Craft.Dress d) {
            if (d.bottom() < 0) return;
            Craft.Run run = d.run();
            d.plate(d.bottom(), 5, 6, (byte) 1);
            d.ring(d.bottom(), d.bottom(), d.bottom() + d.cellPixels(), (byte) 1);
            d.ring(d.top(), d.top(), d.top() + 1.5f, (byte) 1);
            d.openFrom(d.top());
            // Back wall.
            d.box(0, 5, 15, 16, d.top() + 1.5f, 16, (byte) 1);
            // Brackets near both ends of the run and at every block seam.
            List<float[]> at = new ArrayList<>();
            at.add(new float[] { 2, 3 });
            // These end brackets mirror the ones at x 2 to 3.
            at.add(new float[] { run.length() - 3, run.length() - 2 });
            for (int seam = 16; seam < run.length(); seam += 16) {
                // Each seam bracket is one pixel wide, centred on the seam.
                at.add(new float[] { seam - .5f, seam + .5f });
            }
            float from = FRONT + 1;
            // With from at 4, depth is 12, so the slope is a third of a pixel per pixel. The
            // bracket is empty at z 4 and reaches down to y 1 at the wall.
            float depth = 16f - from;
            // Each bracket slopes down from under the floor toward the back wall.
            for (float[] b : at) {
                d.fill((x, y, z) -> x >= b[0] && x < b[1] && z >= from && z < 16f
                        && y < 5 && y >= 5 - (z - from) * (4 / depth), (byte) 1);
            }
        }
    }
}
