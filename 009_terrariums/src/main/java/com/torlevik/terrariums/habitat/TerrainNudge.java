package com.torlevik.terrariums.habitat;

import com.torlevik.terrariums.block.entity.LegacyTags;
import com.torlevik.terrariums.registry.ModBlocks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Moves the terrain inside a habitat shell up or down, together with its block
 * entities and non-player residents.
 */
public final class TerrainNudge {
    /**
     * These are the block update flags for every placement in this class, the same value
     * TerrainRotate uses.
     */
    private static final int QUIET = 50;

    private TerrainNudge() {
    }

    /**
     * Shift the terrain inside the shell by {@code dy} blocks and return the
     * blocks that ended up above the shell, keyed by position relative to
     * {@code origin}. The return value should be passed back in on the next
     * shift so those blocks take part in it again.
     *
     * @param dy positive raises the terrain, negative lowers it
     */
    public static Overhang shift(ServerLevel level, BlockPos origin, Set<Vec3i> offsets, int size, int dy, boolean aquarium, @Nullable Overhang overhang) {
        // A stored overhang is reused only if it still fits this shape and size; otherwise it is
        // replaced by an empty one, so its held blocks are lost.
        if (overhang == null || !overhang.fits(offsets, size)) {
            overhang = Overhang.empty(offsets, size);
        }
        // Even when nothing moves, the overhang comes back, so blocks held above the shell survive
        // a zero shift.
        if (dy == 0 || offsets.isEmpty()) {
            return overhang;
        }
        // This is the lowest slice layer, whose bottom rows get the surface fill after a shift.
        int minSliceY = Integer.MAX_VALUE;
        for (Vec3i off : offsets) {
            minSliceY = Math.min(minSliceY, off.getY());
        }
        HabitatManager.loadRegion(level, origin, offsets, size);

        // capture every block before touching the world, so nothing is
        // overwritten before it has been read
        Map<Long, BlockState> before = new HashMap<>();
        Map<Long, CompoundTag> tiles = new HashMap<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (Vec3i off : offsets) {
            // A slice starts at origin plus offset times size: offset (1,0,2) with size 8 starts
            // at origin + (8,0,16).
            BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    for (int x = 0; x < size; x++) {
                        cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);
                        BlockState st = level.getBlockState(cursor);
                        // in an aquarium the water itself is not moved
                        if (st.isAir() || isShell(st) || (aquarium && st.getBlock() == Blocks.WATER)) {
                            continue;
                        }
                        before.put(cursor.asLong(), st);
                        BlockEntity be = level.getBlockEntity(cursor);
                        if (be != null) {
                            // The block entity data is saved now because the clearing pass below
                            // removes the entity.
                            tiles.put(cursor.asLong(), be.saveWithoutMetadata(level.registryAccess()));
                        }
                    }
                }
            }
        }

        // the most common surface block fills the rows left empty at the bottom
        BlockState fill = surfaceMaterial(before);

        // blocks held above the shell by the previous shift take part in this
        // one like any other block
        for (Map.Entry<Long, BlockState> e : overhang.states.entrySet()) {
            // Overhang keys are relative to the origin, so they are made absolute to match the
            // keys of the blocks captured from the world.
            BlockPos lp = BlockPos.of(e.getKey());
            long at = lp.offset(origin).asLong();
            before.put(at, e.getValue());
            CompoundTag tag = overhang.tiles.get(e.getKey());
            if (tag != null) {
                // The tag is copied because coordinates are written into it before loading, and
                // the caller's overhang must not change.
                tiles.put(at, tag.copy());
            }
        }
        Map<Long, Integer> ceilings = Overhang.ceilings(offsets, size);
        // The new overhang starts empty, so it holds only the blocks pushed above the shell by
        // this shift.
        Overhang above = Overhang.empty(offsets, size);

        // This uses the same filter as the capture loop, so only captured blocks are removed and
        // air, shell and aquarium water stay.
        for (Vec3i off : offsets) {
            BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    for (int x = 0; x < size; x++) {
                        cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);
                        BlockState here = level.getBlockState(cursor);
                        if (!here.isAir() && !isShell(here) && !(aquarium && here.getBlock() == Blocks.WATER)) {
                            // Block entity removal side effects are skipped here; their data was
                            // saved during capture.
                            level.setBlock(cursor, Blocks.AIR.defaultBlockState(), QUIET | Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS);
                        }
                    }
                }
            }
        }

        for (Map.Entry<Long, BlockState> e : before.entrySet()) {
            BlockPos from = BlockPos.of(e.getKey());
            BlockPos to = from.offset(0, dy, 0);

            // target position relative to the origin
            int rx = to.getX() - origin.getX();
            int ry = to.getY() - origin.getY();
            int rz = to.getZ() - origin.getZ();
            if (!HabitatManager.isInterior(offsets, rx, ry, rz, size)) {
                // blocks pushed up past their column's ceiling are kept for the
                // next shift; anything else outside the shape is dropped
                Integer ceiling = ceilings.get(Overhang.column(rx, rz));
                if (ceiling != null && ry >= ceiling) {
                    // The key is stored relative to the origin, as the next shift expects when it
                    // reads the overhang back.
                    long key = BlockPos.asLong(rx, ry, rz);
                    above.states.put(key, e.getValue());
                    CompoundTag tag = tiles.get(e.getKey());
                    if (tag != null) {
                        above.tiles.put(key, tag);
                    }
                }
                continue;
            }
            // Placing the block creates a fresh block entity, which the saved data is then loaded
            // into.
            level.setBlock(to, e.getValue(), QUIET);
            CompoundTag tag = tiles.get(e.getKey());
            if (tag != null) {
                BlockEntity moved = level.getBlockEntity(to);
                if (moved != null) {
                    // The saved tag still holds the old position, so the target position is
                    // written in before loading.
                    tag.putInt("x", to.getX());
                    tag.putInt("y", to.getY());
                    tag.putInt("z", to.getZ());
                    try {
                        // If loading fails, the block keeps a default block entity.
                        moved.loadWithComponents(LegacyTags.input(tag, level.registryAccess()));
                    } catch (Exception ignored) {
                        // the block itself is already placed
                    }
                }
            }
        }

        // Fill is null when no solid surface block was captured; the bottom rows then stay air.
        if (fill != null) {
            // At least one row is filled, and at most size rows (capped in the loop). With dy = 3
            // and size 8 that is 3 rows; with dy = 12 it is 8.
            int rows = Math.max(1, Math.abs(dy));
            for (Vec3i off : offsets) {
                if (off.getY() != minSliceY) {
                    continue;
                }
                BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
                for (int y = 0; y < Math.min(rows, size); y++) {
                    for (int z = 0; z < size; z++) {
                        for (int x = 0; x < size; x++) {
                            cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);
                            // Only air is filled, so shell blocks and any water already there
                            // stay.
                            if (level.getBlockState(cursor).isAir()) {
                                level.setBlock(cursor, fill, QUIET);
                            }
                        }
                    }
                }
            }
        }

        // Residents are moved after the terrain has been placed.
        moveResidents(level, origin, offsets, size, dy);
        return above;
    }

    /**
     * The block that is topmost in the most columns, ignoring air, barriers and
     * fluids, or {@code null} if there is none.
     */
    private static BlockState surfaceMaterial(Map<Long, BlockState> blocks) {
        Map<Long, Integer> topY = new HashMap<>();
        Map<Long, BlockState> top = new HashMap<>();
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            BlockState st = e.getValue();
            // A non-empty fluid state also excludes waterlogged blocks.
            if (st.isAir() || st.is(Blocks.BARRIER) || !st.getFluidState().isEmpty()) {
                continue;
            }
            BlockPos p = BlockPos.of(e.getKey());
            // x goes in the high 32 bits and z in the low 32. Masking z stops a negative z from
            // sign-extending over x: x=1, z=-1 gives 0x00000001FFFFFFFF.
            long column = (((long) p.getX()) << 32) ^ (p.getZ() & 0xFFFFFFFFL);
            Integer best = topY.get(column);
            if (best == null || p.getY() > best) {
                topY.put(column, p.getY());
                top.put(column, st);
            }
        }
        Map<BlockState, Integer> tally = new HashMap<>();
        for (BlockState st : top.values()) {
            tally.merge(st, 1, Integer::sum);
        }
        // If several blocks share the highest count, the winner depends on hash map iteration
        // order.
        return tally.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
    }

    private static void moveResidents(ServerLevel level, BlockPos origin, Set<Vec3i> offsets, int size, int dy) {
        // An entity overlapping two slice boxes is found in both, so the set makes sure it moves
        // only once.
        Set<Entity> moved = new HashSet<>();
        for (Vec3i off : offsets) {
            BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
            AABB box = new AABB(
                    slice.getX(), slice.getY(), slice.getZ(),
                    slice.getX() + size, slice.getY() + size, slice.getZ() + size);
            List<Entity> inside = level.getEntitiesOfClass(Entity.class, box, e -> !(e instanceof Player));
            for (Entity e : inside) {
                if (!moved.add(e)) {
                    continue;
                }
                e.teleportTo(e.getX(), e.getY() + dy, e.getZ());
            }
        }
    }

    private static boolean isShell(BlockState state) {
        // Shell blocks are never captured, cleared or filled over by a nudge.
        return state.is(Blocks.BARRIER) || state.is((Block) ModBlocks.HABITAT_GLASS.get());
    }
}
