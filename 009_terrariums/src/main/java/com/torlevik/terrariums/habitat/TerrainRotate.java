/*
 * Rotates a habitat built from cube slices of side size by quarter turns about the vertical axis.
 * rotate first computes the turned slice grid, then snapshots every non-air block in the old
 * slices with its position relative to origin and its block entity data. It next clears the old
 * and new slices, writes each block back at its turned position inside the grid's bounding box,
 * restores block entity data, swaps the shell from the old shape to the new one and finally moves
 * and turns the non-player entities. The snapshot has to be taken before any clearing, because
 * blocks are read and written in the same region.
 */
package com.torlevik.terrariums.habitat;

import com.torlevik.terrariums.block.entity.LegacyTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Rotates an occupied habitat in place in quarter turns: its terrain, the
 * block entities in it and its non-player residents, and rebuilds the shell
 * for the rotated shape.
 */
public final class TerrainRotate {
    /**
     * Block update flags used for every write here; clearing also adds
     * UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS.
     */
    private static final int QUIET = 50;

    private TerrainRotate() {
    }

    /**
     * Rotate offsets clockwise about +Y, normalised back to non-negative grid
     * coordinates.
     */
    public static List<Vec3i> rotateOffsets(List<Vec3i> offsets, int steps) {
        // floorMod keeps negative step counts in 0..3, so -1 becomes three clockwise turns.
        int turns = Math.floorMod(steps, 4);
        List<Vec3i> out = new ArrayList<>(offsets.size());
        for (Vec3i off : offsets) {
            int x = off.getX();
            int z = off.getZ();
            for (int i = 0; i < turns; i++) {
                // +X east, +Z south: clockwise seen from above
                int nx = -z;
                z = x;
                x = nx;
            }
            out.add(new Vec3i(x, off.getY(), z));
        }
        // Turning can make coordinates negative, so every axis is shifted until its minimum is
        // zero; two turns take (0,0,0),(1,0,0) to (0,0,0),(-1,0,0) and then to (1,0,0),(0,0,0). Y
        // is shifted too, so a grid whose lowest offset is above zero comes back lowered. An empty
        // list gives an empty result.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        for (Vec3i v : out) {
            minX = Math.min(minX, v.getX());
            minY = Math.min(minY, v.getY());
            minZ = Math.min(minZ, v.getZ());
        }
        List<Vec3i> normalised = new ArrayList<>(out.size());
        for (Vec3i v : out) {
            normalised.add(new Vec3i(v.getX() - minX, v.getY() - minY, v.getZ() - minZ));
        }
        return normalised;
    }

    /**
     * Turns the same step count into the library Rotation that drives both block state rotation
     * and the coordinate formulas below.
     */
    private static Rotation vanilla(int steps) {
        return switch (Math.floorMod(steps, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Rotate the habitat's grid and the contents of every slice it touches.
     *
     * @return the rotated offsets
     */
    public static List<Vec3i> rotate(ServerLevel habitat, BlockPos origin, List<Vec3i> offsets, int size, int steps) {
        List<Vec3i> rotated = rotateOffsets(offsets, steps);
        // A whole number of full turns leaves the world as it is and only returns the normalised
        // offsets.
        if (Math.floorMod(steps, 4) == 0) {
            return rotated;
        }
        Rotation rotation = vanilla(steps);
        HabitatManager.loadRegion(habitat, origin, new HashSet<>(offsets), size);

        // rotate within the bounding box of the whole grid, not just the
        // filled cells
        int spanX = 0;
        // Spans are the highest offset plus one: offsets (0,0,0) and (2,0,1) with size 4 give
        // width 12 and depth 8.
        int spanZ = 0;
        for (Vec3i off : offsets) {
            spanX = Math.max(spanX, off.getX() + 1);
            spanZ = Math.max(spanZ, off.getZ() + 1);
        }
        int width = spanX * size;
        int depth = spanZ * size;
        // Cell holds a block's position relative to origin, in blocks, with its saved block entity
        // tag or null.
        record Cell(int lx, int ly, int lz, BlockState state, CompoundTag tile) {
        }

        List<Cell> cells = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (Vec3i off : offsets) {
            BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    for (int x = 0; x < size; x++) {
                        cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);
                        BlockState st = habitat.getBlockState(cursor);
                        // Only air is skipped, so shell blocks and fluids are captured and turned
                        // along with the terrain.
                        if (st.isAir()) {
                            continue;
                        }
                        BlockEntity be = habitat.getBlockEntity(cursor);
                        cells.add(new Cell(
                                off.getX() * size + x,
                                off.getY() * size + y,
                                off.getZ() * size + z,
                                st,
                                be == null ? null : be.saveWithoutMetadata(habitat.registryAccess())));
                    }
                }
            }
        }

        // Both the old and the rotated slices are cleared, so turned blocks land on air and
        // nothing is left behind in slices the new shape newly covers.
        Set<Vec3i> touched = new HashSet<>(offsets);
        touched.addAll(rotated);
        for (Vec3i off : touched) {
            BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    for (int x = 0; x < size; x++) {
                        cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);
                        if (!habitat.getBlockState(cursor).isAir()) {
                            // Skipping block entity side effects here matters because the saved
                            // tag is now the only copy of that data.
                            habitat.setBlock(cursor, Blocks.AIR.defaultBlockState(), QUIET | Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS);
                        }
                    }
                }
            }
        }

        for (Cell cell : cells) {
            int nx;
            int nz;
            // Clockwise the box swaps width and depth: x' = depth-1-z, z' = x. With depth 8, the
            // block at lx 0, lz 0 moves to nx 7, nz 0.
            switch (rotation) {
                case CLOCKWISE_90 -> {
                    nx = depth - 1 - cell.lz();
                    nz = cell.lx();
                }
                case CLOCKWISE_180 -> {
                    nx = width - 1 - cell.lx();
                    nz = depth - 1 - cell.lz();
                }
                case COUNTERCLOCKWISE_90 -> {
                    nx = cell.lz();
                    nz = width - 1 - cell.lx();
                }
                default -> {
                    nx = cell.lx();
                    nz = cell.lz();
                }
            }
            BlockPos to = origin.offset(nx, cell.ly(), nz);
            // rotate turns direction-dependent state properties, such as facing, by the same
            // amount.
            habitat.setBlock(to, cell.state().rotate(rotation), QUIET);
            // Saved data is only applied when the placed block has a block entity. Its x/y/z are
            // rewritten to the new position first; if loading throws, the block stays placed
            // without that data.
            if (cell.tile() != null && habitat.getBlockEntity(to) != null) {
                CompoundTag tag = cell.tile();
                tag.putInt("x", to.getX());
                tag.putInt("y", to.getY());
                tag.putInt("z", to.getZ());
                try {
                    habitat.getBlockEntity(to).loadWithComponents(
                            LegacyTags.input(tag, habitat.registryAccess()));
                } catch (Exception ignored) {
                    // the block itself is already where it belongs
                }
            }
        }

        // clear the shell of the old shape before building the one for the
        // rotated shape
        Set<Vec3i> oldShape = new HashSet<>(offsets);
        // This runs after the terrain is placed, so it removes shell around the old shape and then
        // builds shell around the rotated one.
        HabitatManager.clearShell(habitat, origin, oldShape, size);
        HabitatManager.buildShellOnly(habitat, origin, new HashSet<>(rotated), size);

        // residents turn with the terrain they stood on
        rotateResidents(habitat, origin, offsets, size, rotation, width, depth);
        return rotated;
    }

    /**
     * Entities are looked up in the old slices. Their coordinates are continuous, so the formulas
     * use width - lx, not width - 1 - lx: with a 180-degree turn and width 12, a resident at lx
     * 0.5 ends at 11.5, inside the block that now holds the one it stood on.
     */
    private static void rotateResidents(ServerLevel habitat, BlockPos origin, List<Vec3i> offsets, int size, Rotation rotation, int width, int depth) {
        // Targets are collected before any move, and keying by entity means one standing in two
        // overlapping slice boxes is moved only once.
        Map<Entity, double[]> moves = new HashMap<>();
        for (Vec3i off : offsets) {
            BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
            AABB box = new AABB(
                    slice.getX(), slice.getY(), slice.getZ(),
                    slice.getX() + size, slice.getY() + size, slice.getZ() + size);
            for (Entity e : habitat.getEntitiesOfClass(Entity.class, box, x -> !(x instanceof Player))) {
                double lx = e.getX() - origin.getX();
                double lz = e.getZ() - origin.getZ();
                double nx;
                double nz;
                switch (rotation) {
                    case CLOCKWISE_90 -> {
                        nx = depth - lz;
                        nz = lx;
                    }
                    case CLOCKWISE_180 -> {
                        nx = width - lx;
                        nz = depth - lz;
                    }
                    case COUNTERCLOCKWISE_90 -> {
                        nx = lz;
                        nz = width - lx;
                    }
                    default -> {
                        nx = lx;
                        nz = lz;
                    }
                }
                moves.put(e, new double[]{origin.getX() + nx, e.getY(), origin.getZ() + nz});
            }
        }
        // The same angle is added to each resident's yaw so it keeps facing the same way relative
        // to the turned terrain.
        float degrees = switch (rotation) {
            case CLOCKWISE_90 -> 90f;
            case CLOCKWISE_180 -> 180f;
            case COUNTERCLOCKWISE_90 -> -90f;
            default -> 0f;
        };
        for (Map.Entry<Entity, double[]> e : moves.entrySet()) {
            double[] to = e.getValue();
            // Height and pitch are unchanged; only horizontal position and yaw change.
            e.getKey().snapTo(to[0], to[1], to[2], e.getKey().getYRot() + degrees, e.getKey().getXRot());
        }
    }
}
