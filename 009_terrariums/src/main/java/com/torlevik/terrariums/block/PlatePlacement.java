package com.torlevik.terrariums.block;

import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.habitat.CraftShell;
import com.torlevik.terrariums.habitat.TankForm;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Where a nameplate sits on its tank's face, in pixels. Crafted, non-nano tanks
 * measure it from their shell; every other tank uses a flat default.
 */
public record PlatePlacement(float depth, float width, float bottom, float height) {
    /**
     * All sizes are in pixels. WIDEST caps the plate width, and BOTTOM is the lift above the base
     * row.
     */
    public static final float WIDEST = 10f;
    public static final float HEIGHT = 3f;
    public static final float BOTTOM = 0.75f;
    public static final float THICK = 0.4f;

    private static final PlatePlacement FLAT = new PlatePlacement(0, WIDEST, BOTTOM, HEIGHT);
    /**
     * Entries are only removed by clear(). Every distinct key stays until then.
     */
    private static final Map<String, PlatePlacement> CACHE = new ConcurrentHashMap<>();

    public static PlatePlacement of(TerrariumBlockEntity tank) {
        TankForm form = tank.form();
        // The flat default sits at depth 0, right on the face.
        if (form == null || !form.crafted() || form.nano()) return FLAT;
        Direction face = tank.plaqueFace();
        // Measuring decodes the whole shell, so results are cached per form state and face.
        String key = form.name() + "/" + tank.formFacing() + "/" + tank.formSpan()
                + "/" + tank.size() + "/" + face;
        return CACHE.computeIfAbsent(key,
                k -> measure(CraftShell.of(form, tank.formFacing(), tank.formSpan(), tank.size()), face));
    }

    /** Empties the measurement cache. */
    public static void clear() {
        CACHE.clear();
    }

    private static PlatePlacement measure(CraftShell shell, Direction face) {
        // For each row and column of the face, the depth of the first frame or glass
        // pixel walking inward; 16 when there is none.
        float[][] at = new float[16][16];
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 16; col++) {
                at[row][col] = 16f;
                for (int k = 0; k < 16; k++) {
                    int[] px = pixel(face, col, k);
                    // The shell is at double resolution. Two diagonal sub-voxels of each pixel's
                    // lower layer are sampled.
                    boolean solid = shell.vox(2 * px[0], 2 * row, 2 * px[1]) != 0
                            || shell.vox(2 * px[0] + 1, 2 * row, 2 * px[1] + 1) != 0;
                    boolean glass = shell.keeps(px[0], row, px[1]);
                    if (solid || glass) {
                        // Glass alone counts a quarter pixel nearer.
                        at[row][col] = glass && !solid ? Math.max(0f, k - 0.25f) : k;
                        break;
                    }
                }
            }
        }
        // The base: the lowest row (up to 12) whose nearest depth is under 12 and that
        // has at least four columns within two pixels of it.
        int base = -1;
        // Rows are scanned from the bottom and the loop stops at the first match, so the lowest
        // qualifying row wins.
        for (int row = 0; row <= 12 && base < 0; row++) {
            float line = 16f;
            for (float v : at[row]) line = Math.min(line, v);
            if (line >= 12f) continue;
            int breadth = 0;
            for (float v : at[row]) if (v <= line + 2f) breadth++;
            if (breadth >= 4) base = row;
        }
        if (base < 0) return FLAT;
        // Nearest depth per column over the base row and up to three rows above it.
        float depth = 16f;
        float[] span = new float[16];
        Arrays.fill(span, 16f);
        for (int row = base; row <= Math.min(15, base + 3); row++) {
            for (int col = 0; col < 16; col++) {
                span[col] = Math.min(span[col], at[row][col]);
                depth = Math.min(depth, span[col]);
            }
        }
        // The columns within two pixels of that depth give the plate's width.
        int left = 16, right = -1;
        for (int col = 0; col < 16; col++) {
            if (span[col] <= depth + 2f) { left = Math.min(left, col); right = Math.max(right, col); }
        }
        // depth is the minimum of span, so at least one column qualifies and left <= right always
        // holds.
        float clear = right - left + 1;
        // Clamped to 4..WIDEST, one pixel narrower than the clear run. For example, columns 3..12
        // give clear 10 and width 9.
        float width = Math.max(4f, Math.min(clear - 1f, WIDEST));
        return new PlatePlacement(depth, width, base + BOTTOM, HEIGHT);
    }

    /** Maps a face column and an inward step to the block's x and z pixel. */
    private static int[] pixel(Direction face, int col, int row) {
        return switch (face) {
            // Step 0 is the face's own edge: z=15 for south, x=0 for west, x=15 for east, and z=0
            // for north and the vertical faces.
            case SOUTH -> new int[]{col, 15 - row};
            case WEST -> new int[]{row, col};
            case EAST -> new int[]{15 - row, col};
            default -> new int[]{col, row};
        };
    }

    /** Whether a hit point lands on this tank's plate. */
    public static boolean clicked(TerrariumBlockEntity tank, BlockPos pos, Vec3 hit) {
        if (!tank.hasPlate()) return false;
        PlatePlacement p = of(tank);
        Direction face = tank.plaqueFace();
        double x = (hit.x - pos.getX()) * 16;
        double y = (hit.y - pos.getY()) * 16;
        double z = (hit.z - pos.getZ()) * 16;
        double across = face.getAxis() == Direction.Axis.Z ? x : z;
        // Mirrors pixel(): the distance from the plate's face, with east and the vertical faces
        // using 16 - x.
        double inward = face == Direction.SOUTH ? 16 - z
                : face == Direction.WEST ? x
                : face == Direction.NORTH ? z : 16 - x;
        // The plate is centred at pixel 8 across the face, with half a pixel of slack on each
        // edge.
        return Math.abs(across - 8) <= p.width / 2 + 0.5
                && y >= p.bottom - 0.5 && y <= p.bottom + p.height + 0.5
                // one pixel of slack behind the plate's depth
                && inward <= p.depth + 1;
    }
}
