package com.torlevik.terrariums.habitat;

import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;

/**
 * The shapes a habitat block can take beyond the plain and shaped tanks. Each form is a
 * {@link Craft} (see {@link Crafts}) in a dry or a wet variant; the nano forms are the small
 * tanks of a nano block, one per slot.
 */
public enum TankForm {
    /**
     * A wet variant shares its dry twin's id, so only isAquarium tells the two apart. Each
     * constant holds its own Craft instance, and the last number is the default rim material
     * index.
     */
    SNOW_GLOBE("snow_globe", new Crafts.SnowGlobe(), false, 13),
    SNOW_GLOBE_WET("snow_globe", new Crafts.SnowGlobe(), true, 13),
    PEARL_BOWL("pearl_bowl", new Crafts.PearlBowl(), false, 10),
    PEARL_BOWL_WET("pearl_bowl", new Crafts.PearlBowl(), true, 10),
    HOURGLASS("hourglass", new Crafts.Hourglass(), false, 12),
    SQUARE_HOURGLASS("square_hourglass", new Crafts.SquareHourglass(), false, 13),
    LANTERN("lantern", new Crafts.Lantern(), false, 1),
    BALANCE("balance", new Crafts.Balance(), false, 2),
    BOWFRONT("bowfront", new Crafts.Bowfront(), false, 0),
    BOWFRONT_WET("bowfront", new Crafts.Bowfront(), true, 0),
    CAPSULE("capsule", new Crafts.Capsule(), false, 3),
    CAPSULE_WET("capsule", new Crafts.Capsule(), true, 3),
    PANORAMA("panorama", new Crafts.Panorama(), false, 0),
    PANORAMA_WET("panorama", new Crafts.Panorama(), true, 0),
    CANTILEVER("cantilever", new Crafts.Cantilever(), false, 1),
    CANTILEVER_WET("cantilever", new Crafts.Cantilever(), true, 1),
    // Nano slots: 0 is the cube, 1 the tall tank, 2 the wide one.
    NANO("nano", new Crafts.Nano(Crafts.Nano.Shape.CUBE), false, 0),
    NANO_WET("nano", new Crafts.Nano(Crafts.Nano.Shape.CUBE), true, 0),
    NANO_TALL("nano_tall", new Crafts.Nano(Crafts.Nano.Shape.TALL), false, 0),
    NANO_TALL_WET("nano_tall", new Crafts.Nano(Crafts.Nano.Shape.TALL), true, 0),
    NANO_WIDE("nano_wide", new Crafts.Nano(Crafts.Nano.Shape.WIDE), false, 0),
    NANO_WIDE_WET("nano_wide", new Crafts.Nano(Crafts.Nano.Shape.WIDE), true, 0);

    /**
     * Rows follow the nano slot order; column 0 is the dry form and column 1 the wet one.
     */
    private static final TankForm[][] NANOS = {
            {NANO, NANO_WET}, {NANO_TALL, NANO_TALL_WET}, {NANO_WIDE, NANO_WIDE_WET}};
    /** The whole block, in concept units, for forms drawn without a concept mesh. */
    private static final float[] BLOCK = {0, 0, 0, 16, 16, 16};

    private final String id;
    private final Craft craft;
    private final boolean aquarium;
    private final int material;
    /**
     * Water depths cached per size, so each size is scanned at most once per form.
     */
    private final Map<Integer, int[]> water = new ConcurrentHashMap<>();

    TankForm(String id, Craft craft, boolean aquarium, int material) {
        this.id = id;
        this.craft = craft;
        this.aquarium = aquarium;
        this.material = material;
    }

    /** The nano form for a slot of a nano block. */
    public static TankForm nano(int slot, boolean wet) {
        // Out-of-range slots are clamped rather than rejected: slot -1 gives the cube and slot 7
        // gives the wide tank.
        TankForm[] pair = NANOS[Math.max(0, Math.min(NANOS.length - 1, slot))];
        return pair[wet ? 1 : 0];
    }

    public String id() { return id; }
    public boolean isAquarium() { return aquarium; }
    public boolean nano() { return craft instanceof Crafts.Nano; }

    /** Every form here is crafted: its shell is dressed by its {@link Craft}. */
    public boolean crafted() { return craft != null; }
    public Craft craft() { return craft; }
    /** Blocky forms are meshed from {@link FormShape#at}; crafted forms are not. */
    public boolean blocky() { return false; }

    /** The default rim material, an index into the tank materials. */
    public int material() { return material; }
    public int accent() { return craft.accent(); }
    public boolean hangs() { return craft.hangs(); }
    /** Height in pixels above which a click shakes the tank; negative when it cannot be shaken. */
    public float shakesAbove() { return craft.shakesAbove(); }
    public int fixedSize() { return craft.fixedSize(); }
    public int minSize() { return craft.minSize(); }

    /** Whether the form joins neighbours along a design axis (x across, z back, y stacked). */
    public boolean joinsAlong(Direction.Axis axis) {
        return switch (axis) {
            case X -> craft.joinsX();
            case Z -> craft.joinsZ();
            case Y -> craft.stacks();
        };
    }

    /** Only the larger open forms are worth terrain; small crafts keep their hand-laid bed. */
    public boolean takesTerrain() {
        // Nano forms never take terrain, even if their craft's minimum size reaches 8.
        return !nano() && craft.minSize() >= 8;
    }

    /** Wall insets {side, top, tray, sideZ} in pixels; crafted contents fill their viewports. */
    public float[] apertureInsets() {
        return new float[] {0f, 0f, 0f, 0f};
    }

    /** Concept-space bounds {x0, y0, z0, x1, y1, z1} of the form's design. */
    public float[] bounds() { return BLOCK.clone(); }
    /** Frame parts of a concept mesh are thickened by this. */
    public float frameScale() { return 1f; }
    /** Whether the design is drawn whole in each block rather than stretched over the span. */
    public boolean scalesWhole() { return false; }

    /** The scale that fits concept bounds into one block. */
    public static float scaleFor(float[] b) {
        // The longest side of the bounds maps to 16 pixels. For example, bounds {0,0,0,32,16,8}
        // give 16/32 = 0.5. Empty or inverted bounds give 1, which avoids a division by zero.
        float extent = Math.max(b[3] - b[0], Math.max(b[4] - b[1], b[5] - b[2]));
        return extent <= 0f ? 1f : 16f / extent;
    }

    /** Substrate layers under a sculpted form's contents. */
    public int substrate(int size) {
        return TerrariumBlockEntity.floorLayers(size);
    }

    /** The solid contents are clipped to inside the block; crafted contents are carved instead. */
    public ShapeClip.Solid clipInBlock(Direction facing) {
        // Every constant is built with a Craft, so this returns EMPTY for all current forms.
        if (crafted()) return ShapeClip.Solid.EMPTY;
        float[] in = apertureInsets();
        // Insets are pixels, divided by 16 to get block units: side trims x on both ends, tray
        // lifts the floor, top lowers the ceiling, and sideZ trims z on both ends.
        return new ShapeClip.Solid(new ShapeClip.Convex[] {ShapeClip.box(in[0] / 16f, in[2] / 16f, in[3] / 16f,
                1f - in[0] / 16f, 1f - in[1] / 16f, 1f - in[3] / 16f)});
    }

    /**
     * Where the habitat is shown in the block: one {x, y, z, edge, flipped} per view, in block
     * pixels, turned to the facing.
     */
    public List<float[]> viewports(Direction facing, FormShape.Span span, int size) {
        List<float[]> out = new ArrayList<>();
        for (Craft.View v : craft.views(span.run(facing))) {
            float x = v.x(), z = v.z(), e = v.edge();
            float wx, wz;
            // Views are designed facing north. The other facings turn the view, and the edge is
            // subtracted so the stored corner stays the minimum corner. For example, facing south,
            // x = 2 with edge 4 gives wx = 10, covering 10 to 14.
            switch (facing) {
                case SOUTH -> { wx = 16f - x - e; wz = 16f - z - e; }
                case WEST -> { wx = z; wz = 16f - x - e; }
                case EAST -> { wx = 16f - z - e; wz = x; }
                default -> { wx = x; wz = z; }
            }
            // The flipped flag travels as 1 or 0 so the whole view fits in one float array.
            out.add(new float[] {wx, v.y(), wz, e, v.upsideDown() ? 1f : 0f});
        }
        return out;
    }

    /** How many levels down the member whose contents this block shows sits. */
    public int shows(FormShape.Span span, Direction facing) {
        return craft.shows(span.run(facing));
    }

    /** Cells of water, from the slice floor, up to the top of the habitat. */
    public int waterCeilingCells(int size) {
        return waterCells(size)[0];
    }

    /** The default water depth in cells: the ceiling less the craft's freeboard. */
    public int defaultWaterCells(int size) {
        return waterCells(size)[1];
    }

    private int[] waterCells(int size) {
        // The top is one above the highest cell inside the form, measured facing north on a
        // single-block span. If no cell is inside, the full size is used. The default depth never
        // drops below 1. For example, size 16 with top 12 and freeboard 2 gives {12, 10}.
        return water.computeIfAbsent(size, s -> {
            int top = 0;
            for (int y = 0; y < s; y++)
                for (int z = 0; z < s; z++)
                    for (int x = 0; x < s; x++)
                        if (FormMask.inside(this, Direction.NORTH, FormShape.Span.ONE, x, y, z, s)) top = y + 1;
            int ceiling = top == 0 ? s : top;
            return new int[] {ceiling, Math.max(1, ceiling - craft.freeboard(s))};
        });
    }
}
