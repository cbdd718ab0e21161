package com.torlevik.terrariums.tunnel;

import com.torlevik.terrariums.block.GlassPanelBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A voxel grid of a glass arch or dome piece, sampled from the piece and the 3x3 ring of cells around it. Each voxel
 * is inside the glass, the glass itself, outside it, or open air; the collision shape is built from the grid.
 */
public final class Shell {

    /**
     * Kinds of a cell in the 3x3 ring. Only the low three bits hold the kind, and an arch or dome
     * may carry more bits above them. So ARCH and DOME are tested by masking with 7, while OPEN,
     * DRY and WET are compared whole.
     */
    public static final int OPEN = 0, DRY = 1, WET = 2, ARCH = 3, DOME = 4;

    public static final byte IN = 0, OUT = 1, GLASS = 2, AIR = 3;

    // column markers stored in the height map in place of a height
    private static final int COL_OPEN = -1, COL_DRY = -2, COL_WET = -3;

    /**
     * Radius of the arch curve in voxels. At distance d from a wall the glass is sqrt(16² − (16 −
     * d)²) high: 0 on the wall, 16 from d = 16 on.
     */
    private static final float REACH = 16;

    /**
     * One height or column marker per voxel column from -2 to 17 on each axis. The extra margin
     * lets classify look one column past the voxel grid.
     */
    private final int[] heights = new int[20 * 20];
    /**
     * Voxels from -1 to 16 on each axis: one layer of margin around the 16-cube, indexed x + 1 +
     * (z + 1) * 18 + (y + 1) * 324.
     */
    private final byte[] cells = new byte[18 * 18 * 18];
    private final int over;

    /**
     * Whether water touches this piece, from the cell over it or one of the four cells beside it.
     */
    public final boolean wet;

    /**
     * The height up to which the inside of a wet piece holds water: 16 when the cell over it is water, else 14.
     */
    public final int waterTop;

    /**
     * The 3x3 ring of cell descriptions around the piece, row by row from north-west, the piece itself at index 4.
     */
    private final int[] around;

    /**
     * For an arch, its walls as segments ({x1, z1, x2, z2}); empty for anything else.
     */
    private final List<float[]> wallLines;

    private Shell(Key key) {
        int[] cells = key.cells;
        int over = key.over;
        this.over = over;
        this.around = cells;
        this.wet = over == WET || cells[1] == WET || cells[3] == WET || cells[5] == WET || cells[7] == WET;
        this.waterTop = over != WET ? 14 : 16;
        this.wallLines = walls(cells[4]);
        // All heights must be filled before the classify loop, since classify reads neighbouring
        // columns.
        for (int sz = -2; sz <= 17; sz++) {
            for (int sx = -2; sx <= 17; sx++) {
                // Every arch column in the ring is measured against this piece's own walls, so a
                // neighbouring arch continues the same curve. When this piece is no arch the list
                // is empty, and those columns come out 16 high.
                this.heights[sx + 2 + (sz + 2) * 20] = height(cells, walls(cells[4]), sx, sz);
            }
        }
        for (int cy = -1; cy <= 16; cy++) {
            for (int cz = -1; cz <= 16; cz++) {
                for (int cx = -1; cx <= 16; cx++) {
                    this.cells[cx + 1 + (cz + 1) * 18 + (cy + 1) * 324] = classify(cx, cy, cz);
                }
            }
        }
    }

    /**
     * Each of x, y and z must lie in -1 to 16; otherwise the index leaves the array or lands in
     * another row.
     */
    public byte at(int x, int y, int z) {
        return this.cells[x + 1 + (z + 1) * 18 + (y + 1) * 324];
    }

    /**
     * Whether the voxel at this point holds water: above the piece it follows the cell over it, in a water column
     * always, in an open or dry column never, and under the glass up to the water top when the piece is wet.
     */
    public boolean wetAt(int x, int y, int z) {
        if (y >= 16) return this.over == WET;
        int cell = column(x, z);
        if (cell == COL_WET) return true;
        if (cell == COL_DRY || cell == COL_OPEN) return false;
        return this.wet && y < this.waterTop;
    }

    private int column(int x, int z) {
        return this.heights[x + 2 + (z + 2) * 20];
    }

    private byte classify(int cx, int cy, int cz) {
        // Everything below the piece counts as inside.
        if (cy < 0) return IN;
        // Above the piece it is open air only when the cell the piece opens toward is open.
        if (cy > 15) return this.over == OPEN ? AIR : OUT;
        int height = column(cx, cz);
        if (height == COL_OPEN) return AIR;
        // Dry and water columns count as outside.
        if (height < 0) return OUT;
        if (cy >= height) return OUT;
        // The top voxel under the height is the glass. With height 5, y 5 and up are outside, 4 is
        // glass, and 0 to 3 are inside unless a neighbour makes them wall.
        if (cy >= height - 1) return GLASS;
        // an inside voxel next to a lower or blocked column is part of the glass wall
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int sx = cx + d[0], sz = cz + d[1];
            if (sx < -2 || sx > 17 || sz < -2 || sz > 17) continue;
            int shigh = column(sx, sz);
            // Open columns never make wall; only dry or water columns, or a column whose glass
            // ends at or below this voxel.
            if (shigh == COL_WET || shigh == COL_DRY || shigh >= 0 && shigh <= cy) return GLASS;
        }
        return IN;
    }

    /** The height of the glass over a point of the cell; 0 where the piece is neither an arch nor a dome. */
    public float surface(float x, float z) {
        int cell = this.around[4];
        if (arch(cell)) {
            float dist = REACH;
            for (float[] line : this.wallLines) {
                dist = Math.min(dist, Shell.distance(x, z, line));
            }
            if (dist >= REACH) return REACH;
            // With dist 4 this gives sqrt(256 − 144) ≈ 10.58.
            return (float) Math.sqrt(REACH * REACH - (REACH - dist) * (REACH - dist));
        }
        if ((cell & 7) != 4) return 0;
        // Dome bits: kind in 0–2, the piece's x and z place in the dome in 3–4 and 5–6, width − 1
        // and depth − 1 in 7–8 and 9–10.
        int reachX = cell >> 3 & 3, reachZ = cell >> 5 & 3;
        // Half the dome's size in voxels: a dome 2 cells wide gives hw = 16.
        float hw = ((cell >> 7 & 3) + 1) * 8f, hd = ((cell >> 9 & 3) + 1) * 8f;
        // A dome one cell wide or deep rises 8; any larger one rises 16.
        float rise = Math.min(REACH, 8 * Math.min(hw / 8, hd / 8));
        // Shifting by the piece's place measures from the dome centre: width 2, place 1, x = 0
        // gives dx = 0.
        float dx = (x + reachX * REACH - hw) / hw, dz = (z + reachZ * REACH - hd) / hd;
        float rim = 1 - dx * dx - dz * dz;
        return rim <= 0 ? 0 : (float) (rise * Math.sqrt(rim));
    }

    /** The height of the inner side of the glass over a point of the cell. */
    public float inner(float x, float z) {
        if (!arch(this.around[4])) return Math.max(0, surface(x, z) - 1);
        float dist = REACH;
        for (float[] line : this.wallLines) {
            dist = Math.min(dist, Shell.distance(x, z, line));
        }
        // Past reach the inner side sits one below the full height of 16.
        if (dist >= REACH) return 15;
        float fill = REACH - 1;
        float inside = REACH - dist;
        // The glass is one voxel thick, so the inner radius is 15, and within one voxel of a wall
        // there is no inside.
        return inside >= fill ? 0 : (float) Math.sqrt(fill * fill - inside * inside);
    }

    /** The normal of the arch's glass over a point of the cell; straight up for anything but an arch. */
    public float[] slope(float x, float z) {
        if (!arch(this.around[4])) return new float[]{0, 1, 0};
        float dist = REACH, dx = 0, dz = 0;
        for (float[] line : this.wallLines) {
            float f = Shell.along(x, z, line);
            float px = x - (line[0] + f * (line[2] - line[0]));
            float pz = z - (line[1] + f * (line[3] - line[1]));
            float d = (float) Math.sqrt(px * px + pz * pz);
            if (d < dist) {
                dist = d;
                dx = px;
                dz = pz;
            }
        }
        if (dist >= REACH) return new float[]{0, 1, 0};
        // on a wall line the direction is undefined, so sample a point nudged toward the center
        if (dist < 0.01f) return slope(x + (8 - x) * 0.01f, z + (8 - z) * 0.01f);
        float rise = (float) Math.sqrt(REACH * REACH - (REACH - dist) * (REACH - dist));
        // This vector always has length 16, because (16 − d)² + rise² = 16²; dividing by REACH
        // normalises it.
        return new float[]{-(REACH - dist) * dx / dist, rise, -(REACH - dist) * dz / dist};
    }

    /** The axis a straight arch runs along (0 for x, 2 for z), or -1 for anything else. */
    public int straightAxis() {
        if (!arch(this.around[4]) || this.wallLines.size() != 1) return -1;
        float[] line = this.wallLines.get(0);
        // A wall along the north or south edge keeps z fixed, so the arch runs along x.
        if (line[1] == line[3] && line[0] != line[2]) return 0;
        if (line[0] == line[2] && line[1] != line[3]) return 2;
        return -1;
    }

    /**
     * A point of the cell mapped onto the unrolled arch: u runs along the nearest wall (or around a corner point),
     * v is the arc length up the glass from that wall, continuing flat past the top.
     */
    public float[] unroll(float x, float z) {
        if (this.wallLines.isEmpty()) return new float[]{x, z};
        // Starting from the largest float makes the first line always win, so the nearest line
        // always sets u.
        float dist = Float.MAX_VALUE, u = x;
        for (float[] line : this.wallLines) {
            float f = Shell.along(x, z, line);
            float px = x - (line[0] + f * (line[2] - line[0]));
            float pz = z - (line[1] + f * (line[3] - line[1]));
            float d = (float) Math.sqrt(px * px + pz * pz);
            if (d >= dist) continue;
            dist = d;
            if (line[0] != line[2]) {
                u = x;
            } else if (line[1] != line[3]) {
                u = z;
            } else {
                // Around an outer corner u is the angle, 0° to 90° mapped onto 0 to 16.
                u = (float) (Math.atan2(Math.abs(pz), Math.abs(px)) * REACH * 2 / Math.PI);
            }
        }
        float v;
        if (dist >= REACH) {
            // 25.132742 is 16 · π / 2, the arc length at dist = 16, so v carries on without a jump
            // past the top.
            v = 25.132742f + (dist - REACH);
        } else {
            // For example, dist 8 gives 16 · π / 3 ≈ 16.76.
            v = (float) (REACH * Math.acos(1 - dist / REACH));
        }
        return new float[]{u, v};
    }

    /** The placement of a dome piece as {x, z, width, depth}, or {@code null} where the piece is not a dome. */
    @Nullable
    public int[] dome() {
        int cell = this.around[4];
        if (arch(cell) || (cell & 7) != Shell.DOME) return null;
        // Width and depth come back as 1 to 4, undoing the minus one made when packing.
        return new int[]{cell >> 3 & 3, cell >> 5 & 3, (cell >> 7 & 3) + 1, (cell >> 9 & 3) + 1};
    }

    /**
     * The kind of the cell beside the piece: 0 north, 1 south, 2 west, anything else east.
     */
    public int beside(int side) {
        return this.around[side == 0 ? 1 : side == 1 ? 7 : side == 2 ? 3 : 5];
    }

    /**
     * The kind of the cell the piece opens toward (above it, or below it when flipped).
     */
    public int over() {
        return this.over;
    }

    private static List<float[]> walls(int cell) {
        List<float[]> out = new ArrayList<>();
        if (!arch(cell)) return out;
        // Facing comes from bits 3–4 as a horizontal data value and the stair shape ordinal from
        // bits 5–7, as packed in key.
        Direction facing = Direction.from2DDataValue(cell >> 3 & 3);
        StairsShape shape = StairsShape.values()[cell >> 5 & 7];
        // Left shapes turn counter-clockwise from the facing, right shapes clockwise.
        Direction other = shape == StairsShape.INNER_LEFT || shape == StairsShape.OUTER_LEFT
            ? facing.getCounterClockWise() : facing.getClockWise();
        switch (shape) {
            case STRAIGHT:
                out.add(edge(facing));
                break;
            case INNER_LEFT:
            case INNER_RIGHT:
                out.add(edge(facing));
                out.add(edge(other));
                break;
            // An outer corner is a zero-length segment at the corner shared by the two sides, so
            // it is measured as a point.
            default: {
                float x = facing == Direction.EAST || other == Direction.EAST ? 16 : 0;
                float z = facing == Direction.SOUTH || other == Direction.SOUTH ? 16 : 0;
                out.add(new float[]{x, z, x, z});
            }
        }
        return out;
    }

    private static float[] edge(Direction side) {
        return switch (side) {
            case NORTH -> new float[]{0, 0, 16, 0};
            case SOUTH -> new float[]{0, 16, 16, 16};
            case WEST -> new float[]{0, 0, 0, 16};
            // Only horizontal sides reach here, so default stands for east.
            default -> new float[]{16, 0, 16, 16};
        };
    }

    private static boolean arch(int cell) {
        return (cell & 7) == ARCH;
    }

    private static float along(float x, float z, float[] line) {
        float dx = line[2] - line[0], dz = line[3] - line[1];
        float lengthSq = dx * dx + dz * dz;
        if (lengthSq < 1.0E-6f) return 0;
        // Clamping to 0–1 measures to the segment rather than the infinite line; a zero-length
        // segment falls back to its start point.
        return Math.max(0, Math.min(1, ((x - line[0]) * dx + (z - line[1]) * dz) / lengthSq));
    }

    private static float distance(float x, float z, float[] line) {
        float f = Shell.along(x, z, line);
        float px = line[0] + f * (line[2] - line[0]) - x;
        float pz = line[1] + f * (line[3] - line[1]) - z;
        return (float) Math.sqrt(px * px + pz * pz);
    }

    private static int height(int[] cells, List<float[]> walls, int sx, int sz) {
        // Picks the ring cell the column lies in: sx = -2 gives 0, 0 to 15 give 1, 16 and 17 give
        // 2.
        int cx = Math.floorDiv(sx, 16) + 1, cz = Math.floorDiv(sz, 16) + 1;
        int cell = cells[Math.max(0, Math.min(2, cx)) + Math.max(0, Math.min(2, cz)) * 3];
        if (cell == OPEN) return -1;
        if (cell == DRY) return -2;
        if (cell == WET) return -3;
        // Sample at the voxel centre.
        float x = sx + 0.5f, z = sz + 0.5f;
        if (arch(cell)) {
            float dist = REACH;
            for (float[] line : walls) {
                dist = Math.min(dist, Shell.distance(x, z, line));
            }
            double clear = dist >= REACH ? REACH : Math.sqrt(REACH * REACH - (REACH - dist) * (REACH - dist));
            // Arch columns are 1 to 16 high, so every one has a glass voxel; dist 4.5 gives 11.12,
            // rounded to 11.
            return (int) Math.max(1, Math.min(16, Math.round(clear)));
        }
        int reachX = cell >> 3 & 3, reachZ = cell >> 5 & 3;
        float hw = ((cell >> 7 & 3) + 1) * 8f, hd = ((cell >> 9 & 3) + 1) * 8f;
        float rise = Math.min(REACH, 8 * Math.min(hw / 8, hd / 8));
        // Moves to the neighbour cell's origin within its own dome, so each dome piece in the ring
        // uses its own placement.
        float ox = (cx - 1) * 16f - reachX * REACH, oz = (cz - 1) * 16f - reachZ * REACH;
        float dx = (x - ox - hw) / hw, dz = (z - oz - hd) / hd;
        float over = 1 - dx * dx - dz * dz;
        // Outside the ellipse the column stays 1 high, a floor of glass.
        return over <= 0 ? 1 : (int) Math.max(1, Math.min(16, Math.round(rise * Math.sqrt(over))));
    }

    public static boolean flipped(BlockState state) {
        // The two blocks use opposite halves as the flipped one.
        if (state.getBlock() instanceof GlassArchBlock) return state.getValue(GlassArchBlock.HALF) == Half.BOTTOM;
        if (state.getBlock() instanceof GlassDomeBlock) return state.getValue(GlassDomeBlock.HALF) == Half.TOP;
        return false;
    }

    public static Key key(BlockGetter level, BlockPos pos, BlockState state) {
        int[] cells = new int[9];
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                cells[dx + 1 + (dz + 1) * 3] = describe(state, level, pos.offset(dx, 0, dz));
            }
        }
        // an arch's own cell also records its facing and stair shape
        if (state.getBlock() instanceof GlassArchBlock) {
            // Facing goes in bits 3–4 and shape in 5–7; neighbouring arches stay plain ARCH.
            cells[4] = ARCH | state.getValue(GlassArchBlock.FACING).get2DDataValue() << 3
                | state.getValue(GlassArchBlock.SHAPE).ordinal() << 5;
        }
        boolean flipped = flipped(state);
        return new Key(cells, space(level, pos.relative(flipped ? Direction.DOWN : Direction.UP)), flipped,
            joins(level, pos, state, flipped));
    }

    /**
     * Which sides of a straight arch connect to neighbouring glass: bits 0 and 1 for matching arches along its run,
     * bit 2 for a panel under it on its facing side, bit 3 for a matching arch or a fitting panel behind it.
     * Anything else counts as joined on all sides.
     */
    private static int joins(BlockGetter level, BlockPos pos, BlockState state, boolean flipped) {
        if (!(state.getBlock() instanceof GlassArchBlock) || state.getValue(GlassArchBlock.SHAPE) != StairsShape.STRAIGHT) {
            return 0b1111;
        }
        Direction facing = state.getValue(GlassArchBlock.FACING);
        Block panel = Tunnels.panelOf(state.getBlock());
        int joins = 0;
        Direction[] around = facing.getAxis() == Direction.Axis.Z
            ? new Direction[]{Direction.WEST, Direction.EAST} : new Direction[]{Direction.NORTH, Direction.SOUTH};
        for (int i = 0; i < 2; i++) {
            BlockState neighbour = level.getBlockState(pos.relative(around[i]));
            // Matching means the same block and the same half.
            if (neighbour.is(state.getBlock()) && neighbour.getValue(GlassArchBlock.HALF) == state.getValue(GlassArchBlock.HALF)) {
                joins |= 1 << i;
            }
        }
        // a panel on the side the arch stands on, with glass on its facing side
        BlockState under = level.getBlockState(pos.relative(flipped ? Direction.UP : Direction.DOWN));
        if (panel != null && under.is(panel) && GlassPanelBlock.has(under, facing)) {
            joins |= 1 << 2;
        }
        // the cell behind the arch: a matching arch, or a panel with glass on the side the arch opens toward
        BlockState across = level.getBlockState(pos.relative(facing.getOpposite()));
        if (across.is(state.getBlock()) && across.getValue(GlassArchBlock.HALF) == state.getValue(GlassArchBlock.HALF)) {
            joins |= 1 << 3;
        } else {
            if (panel != null && across.is(panel)
                && GlassPanelBlock.has(across, flipped ? Direction.DOWN : Direction.UP)) {
                joins |= 1 << 3;
            }
        }
        return joins;
    }

    /**
     * What a cell beside the piece is: another arch or dome of the same half (a dome with its placement packed in),
     * or else open, dry or water.
     */
    private static int describe(BlockState self, BlockGetter level, BlockPos at) {
        BlockState s = level.getBlockState(at);
        if (self.getBlock() instanceof GlassArchBlock && s.getBlock() instanceof GlassArchBlock
            && s.getValue(GlassArchBlock.HALF) == self.getValue(GlassArchBlock.HALF)) {
            return ARCH;
        }
        if (self.getBlock() instanceof GlassDomeBlock && s.getBlock() instanceof GlassDomeBlock
            && s.getValue(GlassDomeBlock.HALF) == self.getValue(GlassDomeBlock.HALF)) {
            // Subtraction binds tighter than the shift, so width − 1 is shifted; widths 1 to 4 fit
            // in two bits.
            return DOME | s.getValue(GlassDomeBlock.X) << 3 | s.getValue(GlassDomeBlock.Z) << 5
                | s.getValue(GlassDomeBlock.WIDTH) - 1 << 7 | s.getValue(GlassDomeBlock.DEPTH) - 1 << 9;
        }
        return space(level, at);
    }

    private static int space(BlockGetter level, BlockPos at) {
        BlockState s = level.getBlockState(at);
        // Water is checked first, so a waterlogged block counts as wet.
        if (s.getFluidState().is(FluidTags.WATER)) return WET;
        // Glass that did not match in describe counts as dry, never open.
        if (s.getBlock() instanceof GlassArchBlock || s.getBlock() instanceof GlassDomeBlock) return DRY;
        // A non-air block with neither fluid nor collision counts as open.
        if (!s.isAir() && (!s.getFluidState().isEmpty() || !s.getCollisionShape(level, at).isEmpty())) return DRY;
        return OPEN;
    }

    /**
     * The key's cell array becomes the shell's ring, and shells are shared across all pieces with
     * equal keys, so that array must not change after a key is built.
     */
    private static final Map<Key, Shell> SHELLS = new ConcurrentHashMap<>();

    public static Shell of(Key key) {
        return SHELLS.computeIfAbsent(key, Shell::new);
    }

    private static final Map<Key, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    public static VoxelShape shape(BlockGetter level, BlockPos pos, BlockState state) {
        Key key = key(level, pos, state);
        // The key is rebuilt from the level on every call; only the shape build is cached.
        return SHAPES.computeIfAbsent(key, k -> {
            Shell sh = Shell.of(k);
            VoxelShape shape = Shapes.empty();
            // Works in 2-voxel steps: an 8×8×8 grid of boxes.
            for (int y = 0; y < 16; y += 2) {
                for (int z = 0; z < 16; z += 2) {
                    int run = -1;
                    // x runs to 16 with solid forced false there, so a run reaching the edge is
                    // still closed.
                    for (int x = 0; x <= 16; x += 2) {
                        boolean solid = x < 16 && sh.solid(x, y, z);
                        if (solid && run < 0) run = x;
                        if (!solid && run >= 0) {
                            // Flipped pieces are mirrored in y: y = 0 becomes the box from 14 to
                            // 16.
                            double y0 = k.flipped ? 16 - y - 2 : y;
                            shape = Shapes.or(shape, Block.box(run, y0, z, x, y0 + 2, z + 2));
                            run = -1;
                        }
                    }
                }
            }
            return shape.optimize();
        });
    }

    private boolean solid(int x, int y, int z) {
        for (int dy = 0; dy < 2; dy++) {
            for (int dz = 0; dz < 2; dz++) {
                for (int dx = 0; dx < 2; dx++) {
                    byte cell = at(x + dx, y + dy, z + dz);
                    // A 2-voxel box is solid if any of its 8 voxels is glass or outside.
                    if (cell == GLASS || cell == OUT) return true;
                }
            }
        }
        return false;
    }

    /**
     * What a piece is and where it touches: two pieces that differ in any of these need not have one shell.
     */
    public static final class Key {

        final int[] cells;
        final int over;
        public final boolean flipped;
        /**
         * The sides a straight arch joins to neighbouring glass, as computed by {@code joins}; 15 for other pieces.
         */
        public final int joins;

        Key(int[] cells, int over, boolean flipped, int joins) {
            this.cells = cells;
            this.over = over;
            this.flipped = flipped;
            this.joins = joins;
        }

        @Override
        public boolean equals(Object other) {
            // Keys index both caches, so equals and hashCode must cover the same fields.
            return other instanceof Key k
                && k.over == this.over && k.flipped == this.flipped && k.joins == this.joins && Arrays.equals(k.cells, this.cells);
        }

        @Override
        public int hashCode() {
            return (Arrays.hashCode(this.cells) * 31 + this.over * 2 + (this.flipped ? 1 : 0)) * 17 + this.joins;
        }
    }
}
