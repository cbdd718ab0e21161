/*
 * Keeps the persistent state of the habitat dimension and holds the static geometry that places
 * and shapes habitats in it. Each habitat ID maps to a cell of a grid 4096 cells wide, whose
 * origins are 256 blocks apart, and idAt inverts originOf for positions inside that grid. A group
 * is a set of cube offsets of a given size, measured from an origin. loadRegion and forceRegion
 * cover a group's chunks plus the two-block shell margin, while buildGroupShell, buildShellOnly
 * and clearShell lay or strip the glass and barrier shell, and ensureFloor repairs floor and
 * water. Care bits and the next ID live on the instance and mark it dirty when changed.
 */
package com.torlevik.terrariums.habitat;

import com.torlevik.terrariums.TerrariumsMod;
import com.torlevik.terrariums.world.LegacySavedData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Saved data for the habitat dimension: the habitat grid, the next free habitat ID and each
 * habitat's care bits. Habitats sit in a grid with GRID_SPACING blocks between origins.
 */
public class HabitatManager extends SavedData {
    public static final int SIZE = 16;
    /**
     * Ticket controller under which habitat chunks are force-loaded; forceRegion and releaseArea
     * pass the habitat origin as the ticket owner, so a release has to name the same origin that
     * forced the chunk.
     */
    public static final TicketController CHUNK_TICKETS = new TicketController(TerrariumsMod.id("habitat"));
    /**
     * Distance in blocks between neighbouring habitat origins on both x and z; one cell spans 16
     * chunks, which is the range releaseArea walks.
     */
    private static final int GRID_SPACING = 256;
    /**
     * Cells per row on x; IDs fill a whole row before moving one step on z.
     */
    private static final int GRID_WIDTH = 4096; // × 256 = 1,048,576 blocks
    /**
     * Y level of every habitat origin; originOf always puts it here, so only x and z vary with the
     * ID.
     */
    private static final int BASE_Y = 16;

    /**
     * Next ID allocateRaw will hand out; IDs start at 0 and only grow.
     */
    private long nextId;
    /**
     * Care bits per habitat ID, holding only values that differ from the default 7; a missing
     * entry reads as 7.
     */
    private final Map<Long, Integer> care = new HashMap<>();

    /**
     * Registers the data under the name habitats, handing over the no-argument constructor, load,
     * and a saver that writes into a new empty tag on each save.
     */
    private static final SavedDataType<HabitatManager> TYPE = LegacySavedData.type(
            "habitats", HabitatManager::new, HabitatManager::load, (data, registries) -> data.save(new CompoundTag(), registries));

    /**
     * Looks the manager up on the habitat dimension's level, so it throws IllegalStateException
     * when that dimension is absent rather than returning null.
     */
    public static HabitatManager get(MinecraftServer server) {
        ServerLevel level = habitatLevel(server);
        return LegacySavedData.get(level, TYPE, "terrariums_habitats", HabitatManager::load);
    }

    public static ServerLevel habitatLevel(MinecraftServer server) {
        ServerLevel level = server.getLevel(TerrariumsMod.HABITAT_DIM);
        // A null level means the dimension isn't registered on this server; failing here spares
        // every caller a null check.
        if (level == null) throw new IllegalStateException("Terrariums habitat dimension is missing!");
        return level;
    }

    // --- persistence ---

    public static HabitatManager load(CompoundTag tag, HolderLookup.Provider registries) {
        // Starts from an empty manager and overlays stored values, so a tag missing both keys
        // yields nextId 0 and every habitat at the default care bits.
        HabitatManager mgr = new HabitatManager();
        mgr.nextId = tag.getLongOr("NextId", 0L);
        long[] cared = tag.getLongArray("Care").orElse(new long[0]);
        // Care is stored flat as pairs of ID then bits; the i + 1 bound drops a trailing unpaired
        // element, e.g. a length-5 array yields two entries.
        for (int i = 0; i + 1 < cared.length; i += 2) {
            // Bits were widened to long on save, so the narrowing cast gives back the same int.
            mgr.care.put(cared[i], (int) cared[i + 1]);
        }
        return mgr;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("NextId", this.nextId);
        // Two slots per entry, matching the pair layout load expects; default care values are
        // never in the map, so they take no space.
        long[] cared = new long[this.care.size() * 2];
        int i = 0;
        for (Map.Entry<Long, Integer> e : this.care.entrySet()) {
            cared[i++] = e.getKey();
            cared[i++] = e.getValue();
        }
        tag.putLongArray("Care", cared);
        return tag;
    }

    // --- grid ---

    /** Origin corner of the interior cube (in-dimension coords). */
    public static BlockPos originOf(long habitatId) {
        // Row-major decode: for ID 8193, gx = 8193 % 4096 = 1 and gz = 8193 / 4096 = 2, giving
        // origin (256, 16, 512).
        long gx = habitatId % GRID_WIDTH;
        long gz = habitatId / GRID_WIDTH;
        return new BlockPos((int) (gx * GRID_SPACING), BASE_Y, (int) (gz * GRID_SPACING));
    }

    public static long idAt(BlockPos pos) {
        // floorDiv rounds toward negative infinity, so x = -1 falls into cell -1 and is rejected
        // below rather than counted as cell 0.
        long gx = Math.floorDiv(pos.getX(), GRID_SPACING);
        long gz = Math.floorDiv(pos.getZ(), GRID_SPACING);
        // Only x has an upper cap because z rows run on; outside the grid this returns -1, which
        // setCare ignores.
        if (gx < 0 || gz < 0 || gx >= GRID_WIDTH) return -1;
        // Inverse of originOf: position (300, y, 520) gives gx 1, gz 2 and ID 2 * 4096 + 1 = 8193;
        // y plays no part.
        return gz * GRID_WIDTH + gx;
    }

    // --- care state ---

    public int careOf(long habitatId) {
        // Reading never inserts, so querying unknown IDs leaves the saved data unchanged.
        return this.care.getOrDefault(habitatId, 7); // all care bits set by default
    }

    public void setCare(long habitatId, int bits) {
        // Negative IDs such as idAt's -1 are ignored, and an unchanged value returns early so the
        // data isn't marked dirty needlessly.
        if (habitatId < 0 || this.careOf(habitatId) == bits) return;
        if (bits == 7) this.care.remove(habitatId); // the default isn't stored
        else this.care.put(habitatId, bits);
        this.setDirty();
    }

    public long allocatedCount() {
        // IDs are handed out from 0 upward and nothing here lowers nextId, so the next ID doubles
        // as the count handed out.
        return this.nextId;
    }

    /** Hands out the next habitat ID. */
    public long allocateRaw() {
        // Post-increment returns the current value, so the first call yields 0 and leaves nextId
        // at 1; marking dirty gets the bump saved even when nothing else changes.
        long id = this.nextId++;
        this.setDirty();
        return id;
    }

    /**
     * Loads the chunks covering the cells, including a two-block margin around each cell.
     */
    public static void loadRegion(ServerLevel level, BlockPos origin, Set<net.minecraft.core.Vec3i> offsets, int size) {
        // A set, so chunks shared by neighbouring cubes or overlapping margins are loaded once.
        Set<Long> chunks = new HashSet<>();
        for (var off : offsets) {
            // The span runs from two blocks before the cube to one past its far face (offset 0,
            // size 16, origin x 256 gives 254..273), the same -2..size+1 range the shell builders
            // write.
            int minX = origin.getX() + off.getX() * size - 2;
            int maxX = origin.getX() + (off.getX() + 1) * size + 1;
            int minZ = origin.getZ() + off.getZ() * size - 2;
            int maxZ = origin.getZ() + (off.getZ() + 1) * size + 1;
            // >> 4 turns a block coordinate into its chunk coordinate, rounding down for
            // negatives; the example span 254..273 covers chunks 15 through 17.
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) chunks.add(ChunkPos.pack(cx, cz));
        }
        // getChunk loads each chunk before returning, so blocks in the region can be read and
        // written right after this call.
        for (long c : chunks) level.getChunk(ChunkPos.getX(c), ChunkPos.getZ(c));
    }

    /**
     * Forces (or releases) the chunks covering the cells, including a two-block margin around each cell.
     */
    public static void forceRegion(ServerLevel level, BlockPos origin, Set<net.minecraft.core.Vec3i> offsets, int size, boolean add) {
        // Builds the same chunk set as loadRegion, so forcing and releasing a group touch exactly
        // the chunks it was loaded over.
        Set<Long> chunks = new HashSet<>();
        for (var off : offsets) {
            int minX = origin.getX() + off.getX() * size - 2;
            int maxX = origin.getX() + (off.getX() + 1) * size + 1;
            int minZ = origin.getZ() + off.getZ() * size - 2;
            int maxZ = origin.getZ() + (off.getZ() + 1) * size + 1;
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) chunks.add(ChunkPos.pack(cx, cz));
        }
        // add chooses force or release; the origin is the ticket owner and the final true asks for
        // ticking tickets, so a release must pass the same origin and flag to match.
        for (long c : chunks) CHUNK_TICKETS.forceChunk(level, origin, ChunkPos.getX(c), ChunkPos.getZ(c), add, true);
    }

    /**
     * Releases the forced chunks from one chunk before the origin up to 15 chunks past it.
     */
    public static void releaseArea(ServerLevel level, BlockPos origin) {
        // Habitat origins sit on multiples of 256, so these are exact chunk indices; origin x 256
        // gives base chunk 16.
        int baseX = origin.getX() >> 4;
        int baseZ = origin.getZ() >> 4;
        // -1..15 spans 17 chunks per axis, 289 in all; for base 16 that is chunks 15 through 31,
        // the cell's 16 chunks plus one before it for the negative shell margin.
        for (int cx = -1; cx <= 15; cx++) {
            for (int cz = -1; cz <= 15; cz++) {
                CHUNK_TICKETS.forceChunk(level, origin, baseX + cx, baseZ + cz, false, true);
            }
        }
    }

    // --- shells ---

    /**
     * Builds a group's shell: glass around the interior and barrier outside the glass, following the group's outline.
     * The bottom layers get a floor; aquariums are filled with water up to the water level.
     */
    public static void buildGroupShell(
        ServerLevel level, BlockPos origin, java.util.Set<net.minecraft.core.Vec3i> offsets, boolean aquarium, int size, int waterLevel) {
        BlockState glass = Blocks.GLASS.defaultBlockState();
        BlockState barrier = Blocks.BARRIER.defaultBlockState();
        BlockState floor = aquarium ? Blocks.SAND.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState fill = aquarium ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        // Floor depth scales with cube size: size 16 gives 2 layers, and any size under 16 gives
        // 1.
        int floors = Math.max(1, size / 8); // floor layers per cube
        // Lowest cube level in the group, so water height is measured from the group's bottom
        // rather than from each cube.
        int baseY = bottomOffsetY(offsets);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (var off : offsets) {
            // Positions are classified against the whole group rather than this cube, so faces
            // shared with a neighbouring cube stay interior and overlapping margins get the same
            // block written twice.
            for (int y = -2; y <= size + 1; y++) {
                for (int z = -2; z <= size + 1; z++) {
                    for (int x = -2; x <= size + 1; x++) {
                        int rx = off.getX() * size + x, ry = off.getY() * size + y, rz = off.getZ() * size + z;
                        cursor.set(origin.getX() + rx, origin.getY() + ry, origin.getZ() + rz);
                        if (isInterior(offsets, rx, ry, rz, size)) {
                            // floorMod keeps localY in 0..size-1 even for cubes below the origin,
                            // e.g. ry -3 with size 16 gives 13.
                            int localY = Math.floorMod(ry, size);
                            // Floor only where no interior lies below this cube's bottom.
                            boolean bottom = localY < floors && !isInterior(offsets, rx, ry - 1 - localY, rz, size);
                            // Height above the group's bottom: with cubes at y 0 and 1 and size
                            // 16, localY 3 in the upper cube is layer 19, which gets water when
                            // waterLevel is 20.
                            int layer = (off.getY() - baseY) * size + localY;
                            BlockState inner;
                            if (bottom) inner = floor;
                            else if (aquarium) inner = layer < waterLevel ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
                            else inner = fill;
                            // UPDATE_CLIENTS alone sends the change to clients without notifying
                            // neighbouring blocks.
                            level.setBlock(cursor, inner, Block.UPDATE_CLIENTS);
                        } else if (touchesInterior(offsets, rx, ry, rz, size)) {
                            level.setBlock(cursor, glass, Block.UPDATE_CLIENTS);  // visible seam
                        } else if (touchesGlass(offsets, rx, ry, rz, size)) {
                            level.setBlock(cursor, barrier, Block.UPDATE_CLIENTS); // invisible cap
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the glass and barrier shell around the group.
     */
    public static void clearShell(ServerLevel level, BlockPos origin, java.util.Set<net.minecraft.core.Vec3i> offsets, int size) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (var off : offsets) {
            for (int y = -2; y <= size + 1; y++) {
                for (int z = -2; z <= size + 1; z++) {
                    for (int x = -2; x <= size + 1; x++) {
                        int rx = off.getX() * size + x, ry = off.getY() * size + y, rz = off.getZ() * size + z;
                        // Interior blocks, including grown contents and water, are left alone.
                        if (isInterior(offsets, rx, ry, rz, size)) continue;
                        // Skips margin positions that belong to neither ring, such as edge and
                        // corner spots with no glass beside them, so only places a shell could
                        // occupy are read.
                        if (!touchesInterior(offsets, rx, ry, rz, size) && !touchesGlass(offsets, rx, ry, rz, size)) continue;
                        cursor.set(origin.getX() + rx, origin.getY() + ry, origin.getZ() + rz);
                        BlockState cur = level.getBlockState(cursor);
                        // Only glass or barrier is removed; anything else standing in a shell
                        // position stays.
                        if (cur.is(Blocks.GLASS) || cur.is(Blocks.BARRIER)) level.setBlock(cursor, air, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /**
     * Lays only the glass and barrier shell, leaving the interior untouched.
     */
    public static void buildShellOnly(ServerLevel level, BlockPos origin, java.util.Set<net.minecraft.core.Vec3i> offsets, int size) {
        BlockState glass = Blocks.GLASS.defaultBlockState();
        BlockState barrier = Blocks.BARRIER.defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (var off : offsets) {
            for (int y = -2; y <= size + 1; y++) {
                for (int z = -2; z <= size + 1; z++) {
                    for (int x = -2; x <= size + 1; x++) {
                        int rx = off.getX() * size + x, ry = off.getY() * size + y, rz = off.getZ() * size + z;
                        // Unlike buildGroupShell, interior positions are skipped outright, so
                        // floor, water and grown blocks survive a rebuild.
                        if (isInterior(offsets, rx, ry, rz, size)) continue;
                        cursor.set(origin.getX() + rx, origin.getY() + ry, origin.getZ() + rz);
                        // Overwrites whatever occupies a shell position, not only air.
                        if (touchesInterior(offsets, rx, ry, rz, size)) {
                            level.setBlock(cursor, glass, Block.UPDATE_CLIENTS);
                        } else if (touchesGlass(offsets, rx, ry, rz, size)) {
                            level.setBlock(cursor, barrier, Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }

    /**
     * The group's most common topmost solid block, sampled in every second column; falls back to sand or grass.
     */
    private static BlockState floorMaterial(ServerLevel level, BlockPos origin, java.util.Set<net.minecraft.core.Vec3i> offsets, int size, boolean aquarium) {
        // Returned when no sampled column has a qualifying block, e.g. a group that is all air or
        // all water.
        BlockState fallback = aquarium ? Blocks.SAND.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
        bottomOffsetY(offsets);
        java.util.Map<BlockState, Integer> tally = new java.util.HashMap<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Sampled sparsely: every second column in x and z.
        for (var off : offsets) {
            BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
            // Steps of 2 sample a quarter of the columns: 64 per cube when size is 16.
            for (int z = 0; z < size; z += 2) for (int x = 0; x < size; x += 2) {
                // Top-down scan: only the first solid block counts.
                for (int y = size - 1; y >= 0; y--) {
                    cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);
                    BlockState st = level.getBlockState(cursor);
                    // Counts only full-collision blocks without fluid, so waterlogged blocks,
                    // partial blocks and the barrier shell never become the floor.
                    if (!st.isAir() && !st.is(Blocks.BARRIER) && st.getFluidState().isEmpty() && st.isCollisionShapeFullBlock(level, cursor)) {
                        tally.merge(st, 1, Integer::sum);
                        break;
                    }
                }
            }
        }
        // The most frequent state wins; ties keep whichever entry the map's iteration meets first,
        // and an empty tally gives the fallback.
        return tally.entrySet().stream().max(java.util.Map.Entry.comparingByValue()).map(java.util.Map.Entry::getKey).orElse(fallback);
    }

    // --- terrain ---

    /**
     * Fills air or water in the bottom layers of each cube with nothing below it with the floor material.
     * In aquariums, also fills air below the water level with water and removes water above it.
     */
    public static void ensureFloor(ServerLevel level, BlockPos origin, java.util.Set<net.minecraft.core.Vec3i> offsets, int size, boolean aquarium, int waterLevel) {
        // The material is sampled before any writes, so it reflects the current terrain rather
        // than this pass's own floor.
        BlockState floor = floorMaterial(level, origin, offsets, size, aquarium);
        int floors = Math.max(1, size / 8);
        int baseY = bottomOffsetY(offsets);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (var off : offsets) {
            // Floor goes only on cubes with no cube directly below them in the group, matching
            // buildGroupShell's per-block test.
            boolean bottomSlice = !offsets.contains(new net.minecraft.core.Vec3i(off.getX(), off.getY() - 1, off.getZ()));
            BlockPos slice = origin.offset(off.getX() * size, off.getY() * size, off.getZ() * size);
            for (int y = 0; y < size; y++) {
                boolean isFloor = bottomSlice && y < floors;
                // Layer counts from the group's bottom as in buildGroupShell, so both agree on
                // where the water line falls.
                int layer = (off.getY() - baseY) * size + y;
                // Land habitats only need their floor layers; aquariums visit every layer to fix
                // the water line.
                if (!isFloor && !aquarium) continue;
                for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
                    cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);
                    BlockState cur = level.getBlockState(cursor);
                    if (isFloor) {
                        // Only air or water is replaced, so blocks already on the floor, placed or
                        // grown, are kept.
                        if (cur.isAir() || cur.is(Blocks.WATER)) level.setBlock(cursor, floor, Block.UPDATE_CLIENTS);
                    } else if (cur.isAir() || cur.is(Blocks.WATER)) {
                        // Below the line air becomes water and above it water becomes air; floor
                        // layers never get water, and blocks other than air and water are
                        // untouched.
                        boolean wet = layer < waterLevel;
                        if (wet && cur.isAir()) level.setBlock(cursor, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                        else if (!wet && cur.is(Blocks.WATER)) level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /**
     * Lowest y among the offsets; an empty set gives 0 rather than MAX_VALUE, so layer sums don't
     * start from an extreme value.
     */
    private static int bottomOffsetY(java.util.Set<net.minecraft.core.Vec3i> offsets) {
        int min = Integer.MAX_VALUE;
        for (var o : offsets) min = Math.min(min, o.getY());
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    // --- offset-shape geometry helpers shared by the builders ---

    static boolean isInterior(java.util.Set<net.minecraft.core.Vec3i> offsets, int x, int y, int z, int size) {
        // Maps a relative block to its cube by floorDiv on each axis: with size 16, x -1 is cube
        // -1 and x 16 is cube 1, so one block past a face lands in the neighbouring cube.
        return offsets.contains(new net.minecraft.core.Vec3i(Math.floorDiv(x, size), Math.floorDiv(y, size), Math.floorDiv(z, size)));
    }

    private static boolean touchesInterior(java.util.Set<net.minecraft.core.Vec3i> offsets, int x, int y, int z, int size) {
        // Face neighbours only, so a block that meets the interior just along an edge or corner is
        // not a glass position.
        return isInterior(offsets, x + 1, y, z, size) || isInterior(offsets, x - 1, y, z, size)
                || isInterior(offsets, x, y + 1, z, size) || isInterior(offsets, x, y - 1, z, size)
                || isInterior(offsets, x, y, z + 1, size) || isInterior(offsets, x, y, z - 1, size);
    }

    /** Whether a neighbor of this position is a glass position: outside the interior but touching it. */
    private static boolean touchesGlass(java.util.Set<net.minecraft.core.Vec3i> offsets, int x, int y, int z, int size) {
        for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
            int nx = x + d[0], ny = y + d[1], nz = z + d[2];
            // Each direction costs up to 7 set lookups, one for isInterior and six for
            // touchesInterior, so a full miss runs 42.
            if (!isInterior(offsets, nx, ny, nz, size) && touchesInterior(offsets, nx, ny, nz, size)) return true;
        }
        return false;
    }
}
