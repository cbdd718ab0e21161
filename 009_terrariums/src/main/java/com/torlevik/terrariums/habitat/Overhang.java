/*
 * Moves blocks out of the band above a habitat group's ceiling into memory and persists them in a
 * compact, version-aware form. capture finds each column's ceiling with ceilings, reads up to
 * HEIGHT levels above it, records every non-air, non-shell state and its block entity NBT under a
 * position key relative to the origin, and sets the block to air. The shape signature kept
 * alongside lets fits tell whether a stored overhang belongs to the current offsets and size. save
 * writes a deduplicated palette with parallel cell and kind arrays plus the data version, and load
 * runs older palettes and block entity tags through the game's data fixer before rebuilding the
 * maps.
 */
package com.torlevik.terrariums.habitat;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks that grew above a habitat's ceiling, taken out of the world together with their
 * block entity data and the signature of the shape they were captured under.
 */
public final class Overhang {
    /** How many levels above the ceiling are captured. */
    static final int HEIGHT = 48;

    /** Removal flags: clients are told, but no neighbor updates and no drops. */
    private static final int QUIET = 50;

    /**
     * Captured states keyed by BlockPos.asLong of the position relative to the origin; air never
     * appears, since capture skips it and load drops it.
     */
    final Map<Long, BlockState> states = new HashMap<>();
    /**
     * Block entity NBT under the same keys as states, saved without the id and position metadata.
     */
    final Map<Long, CompoundTag> tiles = new HashMap<>();

    /** Signature of the shape this was captured under. */
    private int shape;

    public boolean isEmpty() {
        return states.isEmpty();
    }

    /** Whether it was captured under this exact shape. */
    public boolean fits(Set<Vec3i> offsets, int size) {
        // Compares only the signature, so no copy of the offsets needs to be stored.
        return shape == signature(offsets, size);
    }

    static int signature(Set<Vec3i> offsets, int size) {
        // Seeding with size makes the size part of the result as well as the offsets.
        int h = size;
        // Per-offset terms are added, so the result doesn't depend on the set's iteration order;
        // int overflow just wraps.
        for (Vec3i o : offsets) h += 31 * (o.getX() * 73856093 ^ o.getY() * 19349663 ^ o.getZ() * 83492791);
        return h;
    }

    /**
     * The ceiling, column by column: the first level above the tallest cube standing over it.
     */
    static Map<Long, Integer> ceilings(Set<Vec3i> offsets, int size) {
        Map<Long, Integer> top = new HashMap<>();
        for (Vec3i off : offsets) {
            // Top of this cube relative to the origin: a cube at y 1 with size 16 gives 32.
            int ceiling = (off.getY() + 1) * size;
            for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
                // Math::max keeps the tallest cube per column, so stacked cubes at y 0 and 1 give
                // ceiling 32, not 16.
                top.merge(column(off.getX() * size + x, off.getZ() * size + z), ceiling, Math::max);
            }
        }
        return top;
    }

    static long column(int rx, int rz) {
        // rx goes in the high 32 bits; masking rz stops a negative rz from sign-extending over
        // them, e.g. rz -1 fills only the low half.
        return ((long) rx << 32) ^ (rz & 0xFFFFFFFFL);
    }

    /**
     * Takes everything above the ceiling, up to HEIGHT levels and the world's top, except air
     * and shell blocks. The blocks are removed as they're read.
     */
    public static Overhang capture(ServerLevel level, BlockPos origin, Set<Vec3i> offsets, int size) {
        Overhang o = new Overhang();
        // Records the shape up front, so fits holds for this group even when nothing is captured.
        o.shape = signature(offsets, size);
        int limit = level.getMaxY();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (Map.Entry<Long, Integer> col : ceilings(offsets, size).entrySet()) {
            // Undoes column(): the shift recovers rx and the int cast keeps the low 32 bits as rz.
            int rx = (int) (col.getKey() >> 32), rz = (int) (long) col.getKey();
            int ceiling = col.getValue();
            // At most HEIGHT levels from the ceiling, stopping early once the absolute y passes
            // the level's maximum height.
            for (int ry = ceiling; ry < ceiling + HEIGHT && origin.getY() + ry <= limit; ry++) {
                cursor.set(origin.getX() + rx, origin.getY() + ry, origin.getZ() + rz);
                BlockState st = level.getBlockState(cursor);
                // Shell blocks (glass and barrier) are not captured.
                if (st.isAir() || st.is(Blocks.BARRIER) || st.is(Blocks.GLASS)) continue;
                // The key uses relative coordinates, so it doesn't depend on where the origin
                // lies.
                long key = BlockPos.asLong(rx, ry, rz);
                o.states.put(key, st);
                BlockEntity be = level.getBlockEntity(cursor);
                // The block entity is read before the block is set to air, since removing the
                // block discards it.
                if (be != null) o.tiles.put(key, be.saveWithoutMetadata(level.registryAccess()));
                // QUIET avoids drops and neighbour updates, and the skip flag leaves out the
                // removed block entity's side effects, so containers don't spill what was just
                // saved.
                level.setBlock(cursor, Blocks.AIR.defaultBlockState(), QUIET | Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS);
            }
        }
        if (!o.isEmpty()) LogUtils.getLogger().info("Terrariums: kept {} blocks that grew above the ceiling, for nudging down", o.states.size());
        return o;
    }

    /**
     * An overhang with nothing captured, for the given shape.
     */
    public static Overhang empty(Set<Vec3i> offsets, int size) {
        Overhang o = new Overhang();
        // Carries the shape so fits holds for it, while isEmpty stays true.
        o.shape = signature(offsets, size);
        return o;
    }

    // --- persistence ---

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Shape", this.shape);
        // Stamps the current data version so load can tell how old the tag is.
        NbtUtils.addCurrentDataVersion(tag);
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> index = new HashMap<>();
        long[] cells = new long[states.size()];
        int[] kinds = new int[states.size()];
        int i = 0;
        for (Map.Entry<Long, BlockState> e : states.entrySet()) {
            // Each distinct state enters the palette once; three cells of stone and one of dirt
            // give a two-entry palette and kinds such as 0, 0, 0, 1.
            Integer k = index.get(e.getValue());
            if (k == null) {
                k = palette.size();
                palette.add(e.getValue());
                index.put(e.getValue(), k);
            }
            // cells and kinds are parallel: entry i pairs a position key with its palette index.
            cells[i] = e.getKey();
            kinds[i] = k;
            i++;
        }
        ListTag paletteTag = new ListTag();
        for (BlockState st : palette) paletteTag.add(NbtUtils.writeBlockState(st));
        tag.put("Palette", paletteTag);
        tag.putLongArray("Cells", cells);
        tag.putIntArray("Kinds", kinds);
        ListTag tileTag = new ListTag();
        for (Map.Entry<Long, CompoundTag> e : tiles.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putLong("Cell", e.getKey());
            t.put("Nbt", e.getValue());
            tileTag.add(t);
        }
        tag.put("Tiles", tileTag);
        return tag;
    }

    public static Overhang load(CompoundTag tag, HolderGetter<Block> blocks) {
        Overhang o = new Overhang();
        o.shape = tag.getIntOr("Shape", 0);
        // A tag without a version reads as 0 and is then taken as is, with no upgrade.
        int from = NbtUtils.getDataVersion(tag, 0);
        int to = SharedConstants.getCurrentVersion().dataVersion().version();
        ListTag paletteTag = tag.getListOrEmpty("Palette");
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int p = 0; p < palette.length; p++) {
            CompoundTag entry = paletteTag.getCompoundOrEmpty(p);
            // Only older data is fixed; palette entries go through the block state fixer before
            // being resolved against the block registry.
            if (from > 0 && from < to) entry = (CompoundTag) DataFixers.getDataFixer()
                    .update(References.BLOCK_STATE,
                            new Dynamic<>(NbtOps.INSTANCE, entry), from, to).getValue();
            palette[p] = NbtUtils.readBlockState(blocks, entry);
        }
        long[] cells = tag.getLongArray("Cells").orElse(new long[0]);
        int[] kinds = tag.getIntArray("Kinds").orElse(new int[0]);
        // Reads up to the shorter array, dropping unmatched trailing entries.
        for (int i = 0; i < Math.min(cells.length, kinds.length); i++) {
            // Out-of-range indexes and air entries are skipped, keeping states free of air.
            if (kinds[i] >= 0 && kinds[i] < palette.length && !palette[kinds[i]].isAir()) {
                o.states.put(cells[i], palette[kinds[i]]);
            }
        }
        ListTag tileTag = tag.getListOrEmpty("Tiles");
        for (int i = 0; i < tileTag.size(); i++) {
            CompoundTag t = tileTag.getCompoundOrEmpty(i);
            long cell = t.getLongOr("Cell", 0);
            CompoundTag nbt = t.getCompoundOrEmpty("Nbt");
            // Upgrading needs the cell's block state to learn its block entity type, which is why
            // the palette and cells are loaded first.
            if (from > 0 && from < to) nbt = upgradeTile(nbt, o.states.get(cell), from, to);
            o.tiles.put(cell, nbt);
        }
        return o;
    }

    private static CompoundTag upgradeTile(CompoundTag nbt, BlockState st, int from, int to) {
        // Returns the tag unchanged when the cell has no state or its block has no block entity.
        if (st == null || !(st.getBlock() instanceof EntityBlock eb)) return nbt;
        // A throwaway block entity at ZERO serves only to learn the type id.
        BlockEntity be = eb.newBlockEntity(BlockPos.ZERO, st);
        if (be == null) return nbt;
        CompoundTag withId = nbt.copy();
        // The block entity fixer picks its fixes by id, which saveWithoutMetadata left out, so the
        // id is added to a copy.
        withId.putString("id", BlockEntityType.getKey(be.getType()).toString());
        CompoundTag fixed = (CompoundTag) DataFixers.getDataFixer().update(References.BLOCK_ENTITY,
                new Dynamic<>(NbtOps.INSTANCE, withId), from, to).getValue();
        // Removes the id again so the result keeps the same form capture saved.
        fixed.remove("id");
        return fixed;
    }
}
