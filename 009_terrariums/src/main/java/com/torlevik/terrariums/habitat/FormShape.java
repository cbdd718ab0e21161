package com.torlevik.terrariums.habitat;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.neoforged.neoforge.model.data.ModelProperty;

/**
 * The shape data a form tank hands its model: the skin, where the block stands in its group
 * (its {@link Span}), the interior size, and the derived outlines (the lamp's footprint and
 * the blocky voxel grid).
 */
public final class FormShape {

    /** Frame and glass appearance: the rim material, the picked frame block, glass style and block. */
    public record Skin(int rim, String frameBlock, int glassStyle, String glassBlock) {}

    /**
     * Where one block stands in its group: its index in the run along world x and z, and its
     * level in the stack; {@code hung} when the block hangs from the block above.
     */
    public record Span(int xCount, int xIndex, int zCount, int zIndex, int levels, int level, boolean hung) {
        /** A block on its own. */
        public static final Span ONE = new Span(1, 0, 1, 0, 1, 0, false);

        /** Whether the block is alone on both horizontal axes. */
        public boolean single() {
            return xCount <= 1 && zCount <= 1;
        }

        /** The horizontal axis the run extends along: x unless only z has a run. */
        public Direction.Axis axis() {
            // When both counts exceed one, the run is taken along x; z is chosen only when x is a
            // single block, e.g. xCount 1, zCount 3 gives Z.
            return xCount <= 1 && zCount > 1 ? Direction.Axis.Z : Direction.Axis.X;
        }

        /** Blocks in the run along {@link #axis()}. */
        public int count() {
            return axis() == Direction.Axis.X ? xCount : zCount;
        }

        /** This block's place in the run along {@link #axis()}. */
        public int index() {
            return axis() == Direction.Axis.X ? xIndex : zIndex;
        }

        public Span hung(boolean hung) {
            return new Span(xCount, xIndex, zCount, zIndex, levels, level, hung);
        }

        /**
         * The craft's run for this block, in the design's frame: design x runs across the front of
         * a tank facing {@code facing}, design z from its front to its back.
         */
        Craft.Run run(Direction facing) {
            int len, idx, depth, back;
            switch (facing) {
                // Facing south, the design's x runs against world x, so the index is mirrored:
                // xCount 3, xIndex 0 gives idx 2.
                case SOUTH -> { len = xCount; idx = xCount - 1 - xIndex; depth = zCount; back = zCount - 1 - zIndex; }
                case WEST -> { len = zCount; idx = zCount - 1 - zIndex; depth = xCount; back = xIndex; }
                case EAST -> { len = zCount; idx = zIndex; depth = xCount; back = xCount - 1 - xIndex; }
                default -> { len = xCount; idx = xIndex; depth = zCount; back = zIndex; }
            }
            // All lengths are in pixels, 16 per block: a run of 3 blocks with this one at index 1
            // gives length 48 and start 16.
            return new Craft.Run(len * 16, idx * 16, level, levels, hung, depth * 16, back * 16);
        }
    }

    public static final ModelProperty<Skin> MODEL_SKIN = new ModelProperty<>();
    public static final ModelProperty<Span> MODEL_SPAN = new ModelProperty<>();
    public static final ModelProperty<Integer> MODEL_SIZE = new ModelProperty<>();
    /** For a tank light: whether it hangs inside its tank's open top. */
    public static final ModelProperty<Boolean> MODEL_INSIDE = new ModelProperty<>();
    /** For a tank light: how far, in pixels, it drops onto a tank top lower than the block's. */
    public static final ModelProperty<Float> MODEL_DROP = new ModelProperty<>();

    private FormShape() {}

    /** The span of {@code self} among the group's member offsets: the straight runs through it. */
    public static Span spanOf(Set<Vec3i> members, Vec3i self) {
        // A null set or a block outside its own set is treated as a lone block, not as a run.
        if (members == null || !members.contains(self)) return Span.ONE;
        int[] x = run(members, self, 1, 0, 0);
        int[] z = run(members, self, 0, 0, 1);
        int[] y = run(members, self, 0, 1, 0);
        return new Span(x[0], x[1], z[0], z[1], y[0], y[1], false);
    }

    /** {length, index of self} of the unbroken line of members through self along a step. */
    private static int[] run(Set<Vec3i> members, Vec3i self, int dx, int dy, int dz) {
        int before = 0;
        while (members.contains(self.offset(-dx * (before + 1), -dy * (before + 1), -dz * (before + 1)))) before++;
        int after = 0;
        while (members.contains(self.offset(dx * (after + 1), dy * (after + 1), dz * (after + 1)))) after++;
        // Members at x-1, x, x+1, x+2 give before 1 and after 2, so {4, 1}.
        return new int[] {before + after + 1, before};
    }

    /**
     * The footprint a tank light on top of this block takes: every pixel column holding the
     * form's frame, glass or habitat is inside, the pixels around them the ring.
     */
    public static RoundShape.Key lampOutline(TankForm form, Direction facing, Span span) {
        if (form == null) return RoundShape.LONE;
        CraftShell shell = CraftShell.of(form, facing, span, 16);
        boolean[] in = new boolean[16 * 16];
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            boolean any = false;
            for (int y = 0; y < 16 && !any; y++) {
                // The shell's voxels are at twice pixel resolution; two opposite corners of the
                // pixel's 2x2x2 cell are read. A column counts if any of its 16 pixels holds
                // something.
                any = shell.keeps(x, y, z) || shell.vox(2 * x, 2 * y, 2 * z) != 0
                        || shell.vox(2 * x + 1, 2 * y + 1, 2 * z + 1) != 0;
            }
            in[x + z * 16] = any;
        }
        byte[] grid = new byte[RoundShape.W * RoundShape.W];
        // The grid has a one-pixel border, -1 to 16, so pixels on the block's edge can still get a
        // ring. Rows stay apart only if RoundShape.W is at least 18.
        for (int z = -1; z <= 16; z++) for (int x = -1; x <= 16; x++) {
            byte c = RoundShape.OUTSIDE;
            if (at(in, x, z)) c = RoundShape.INSIDE;
            else if (at(in, x - 1, z) || at(in, x + 1, z) || at(in, x, z - 1) || at(in, x, z + 1)) c = RoundShape.RING;
            grid[(x + 1) + (z + 1) * RoundShape.W] = c;
        }
        return new RoundShape.Key(grid);
    }

    private static boolean at(boolean[] in, int x, int z) {
        // Positions outside the block read as empty, so the border cells can only be ring or
        // outside.
        return x >= 0 && z >= 0 && x < 16 && z < 16 && in[x + z * 16];
    }

    /**
     * A blocky form's pixel grid, by class: 0 outside, 1 habitat, 2 frame, 3 glass, 4 accent,
     * 5 lens. It is read off the form's shell at full size; outside the block it is 0.
     */
    public static byte at(TankForm form, Direction facing, int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= 16 || y >= 16 || z >= 16) return 0;
        // Always read as a lone block facing the given way, whatever group the block is in.
        CraftShell shell = CraftShell.of(form, facing, Span.ONE, 16);
        // Kept habitat space wins over any voxel class at the same pixel.
        if (shell.keeps(x, y, z)) return 1;
        byte cls = shell.vox(2 * x, 2 * y, 2 * z);
        if (cls == 0) cls = shell.vox(2 * x + 1, 2 * y + 1, 2 * z + 1);
        if (cls == 0) return 0;
        // See-through classes become glass before the switch, so they never reach the accent or
        // lens cases.
        if (Craft.seeThrough(cls)) return 3;
        return switch (cls) {
            case Craft.ACCENT, Craft.TRIM -> 4;
            case Craft.LAMP -> 5;
            default -> 2;
        };
    }
}
