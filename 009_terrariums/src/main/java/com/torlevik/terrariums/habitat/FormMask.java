package com.torlevik.terrariums.habitat;

import com.torlevik.terrariums.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Carves a form's shape into a habitat slice, like {@link RoundMask} does for round tanks: a
 * cell is inside when its centre, shown through the form's first viewport, lies inside the
 * craft. Outside cells become barrier, or habitat glass where they face the interior.
 */
public final class FormMask {

    private FormMask() {}

    /** Whether habitat cell (x, y, z) of a slice of {@code size} cells lies inside the form. */
    public static boolean inside(TankForm form, Direction facing, FormShape.Span span,
                                 int x, int y, int z, int size) {
        // A missing form, or a cell outside the slice, counts as outside.
        if (form == null || x < 0 || y < 0 || z < 0 || x >= size || y >= size || z >= size) return false;
        Craft.Run run = span.run(facing);
        List<Craft.View> views = form.craft().views(run);
        if (views.isEmpty()) return false;
        // Turn the world-aligned cell into the design's frame.
        int dx, dz;
        switch (facing) {
            case SOUTH -> { dx = size - 1 - x; dz = size - 1 - z; }
            case WEST -> { dx = size - 1 - z; dz = x; }
            case EAST -> { dx = z; dz = size - 1 - x; }
            default -> { dx = x; dz = z; }
        }
        Craft.View v = views.get(0);
        // View pixels per cell: an edge of 16 over 8 cells is 2, so cell 3 is centred 7 pixels
        // into the view.
        float step = v.edge() / size;
        float px, py, pz = v.z() + (dz + 0.5f) * step;
        if (v.upsideDown()) {
            // Turned over about the facing axis: up and across both reverse.
            px = v.x() + v.edge() - (dx + 0.5f) * step;
            py = v.y() + v.edge() - (y + 0.5f) * step;
        } else {
            px = v.x() + (dx + 0.5f) * step;
            py = v.y() + (y + 0.5f) * step;
        }
        return form.craft().inside(px, py, pz, run);
    }

    /**
     * Carves one slice. Cells outside the form become barrier or habitat glass; interior cells
     * that were carved before (or all of them when {@code fresh}) get their bed, water below
     * {@code waterLevel} (counted from the group's bottom level) or air. Mobs left outside a newly
     * closed cell go back to the middle of the interior.
     */
    public static void stamp(ServerLevel habitat, BlockPos slice, int size, TankForm form, Direction facing,
                             FormShape.Span span, boolean bottomSlice, boolean aquarium, int waterLevel,
                             boolean fresh) {
        BlockState barrier = Blocks.BARRIER.defaultBlockState();
        BlockState wall = ModBlocks.HABITAT_GLASS.get().defaultBlockState();
        // A craft that lays its own bed may lay none in water; the others get sand or grass.
        BlockState bed = form.craft().bed(false) != null ? form.craft().bed(aquarium)
                : (aquarium ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        // One bed layer per 8 cells, at least one: size 16 gives 2 and size 4 gives 1.
        int floors = Math.max(1, size / 8);
        // The group water level becomes a row of this slice. Water level 20 in the second level of
        // 16 cells gives row 4; a negative result means no water here.
        int level = waterLevel - span.level() * size;

        boolean[] in = new boolean[size * size * size];
        double mx = 0, my = 0, mz = 0;
        int n = 0;
        for (int y = 0; y < size; y++)
            for (int z = 0; z < size; z++)
                for (int x = 0; x < size; x++)
                    if (inside(form, facing, span, x, y, z, size)) {
                        in[x + z * size + y * size * size] = true;
                        // The centre of the inside cells, where stray mobs are sent.
                        mx += x + 0.5; my += y + 0.5; mz += z + 0.5; n++;
                    }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean closed = false;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                int lowest = -1; // the column's lowest inside cell, where its bed starts
                for (int y = 0; y < size; y++) {
                    boolean keep = in[x + z * size + y * size * size];
                    if (keep && lowest < 0) lowest = y;
                    cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);
                    BlockState cur = habitat.getBlockState(cursor);
                    // A barrier or habitat glass cell marks ground carved before.
                    boolean ours = cur.is(Blocks.BARRIER) || cur.is(wall.getBlock());
                    if (!keep) {
                        // Only the six face neighbours count, so an outside cell touching the
                        // interior at an edge or corner stays barrier.
                        boolean faces = at(in, size, x - 1, y, z) || at(in, size, x + 1, y, z)
                                || at(in, size, x, y - 1, z) || at(in, size, x, y + 1, z)
                                || at(in, size, x, y, z - 1) || at(in, size, x, y, z + 1);
                        BlockState want = faces ? wall : barrier;
                        // A cell already of the wanted block is left alone, sending no update.
                        if (cur.is(want.getBlock())) continue;
                        habitat.setBlock(cursor, want, Block.UPDATE_CLIENTS);
                        // closed is set only when a cell that was not wall becomes wall, which is
                        // a newly shut cell.
                        if (!ours) closed = true;
                    } else if (ours || fresh) {
                        // The bed lies only in the group's bottom slice. It fills the first floors
                        // cells above each column's lowest inside cell.
                        boolean floor = bottomSlice && span.level() == 0 && bed != null && y - lowest < floors;
                        habitat.setBlock(cursor, floor ? bed : aquarium && y < level ? water : air,
                                Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        // Without newly closed cells no mob can be stranded. A form with no inside cells would
        // also divide by zero below.
        if (!closed || n == 0) return;

        double cx = slice.getX() + mx / n, cy = slice.getY() + my / n, cz = slice.getZ() + mz / n;
        AABB box = new AABB(slice.getX(), slice.getY(), slice.getZ(),
                slice.getX() + size, slice.getY() + size, slice.getZ() + size);
        // Players are never moved.
        for (LivingEntity mob : habitat.getEntitiesOfClass(LivingEntity.class, box, e -> !(e instanceof Player))) {
            int x = (int) Math.floor(mob.getX()) - slice.getX();
            int y = (int) Math.floor(mob.getY()) - slice.getY();
            int z = (int) Math.floor(mob.getZ()) - slice.getZ();
            // A mob whose block cell is still inside stays where it is.
            if (at(in, size, x, y, z)) continue;
            mob.teleportTo(cx, cy, cz);
            mob.setDeltaMovement(0, 0, 0);
        }
    }

    private static boolean at(boolean[] in, int size, int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < size && y < size && z < size
                && in[x + z * size + y * size * size];
    }

    /** Rewrites a slice's client-side block ids to barrier wherever the form masks them out. */
    public static void maskClient(int[] blocks, int size, TankForm form, Direction facing, FormShape.Span span) {
        // A missing array, a missing form or an array shorter than the slice is left untouched.
        if (blocks == null || form == null || blocks.length < size * size * size) return;
        int barrier = Block.getId(Blocks.BARRIER.defaultBlockState());
        for (int y = 0; y < size; y++)
            for (int z = 0; z < size; z++)
                for (int x = 0; x < size; x++)
                    if (!inside(form, facing, span, x, y, z, size)) blocks[x + z * size + y * size * size] = barrier;
    }
}
