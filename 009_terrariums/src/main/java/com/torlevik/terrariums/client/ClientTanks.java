package com.torlevik.terrariums.client;

import com.torlevik.terrariums.block.entity.NanoTankBlockEntity;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Picks which tank a client-side feature talks to when the block at hand may be a
 * nano tank holding several inner terrariums.
 */
public final class ClientTanks {

    /** Nano tank slot the client is currently managing. Defaults to slot 0. */
    private static int nanoSlot = 0;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private ClientTanks() {
    }

    /** Sets the managed nano tank slot; negative values clamp to 0. */
    public static void managing(int slot) {
        // The slot is kept as given apart from this floor, so managing(-3) stores 0 while
        // managing(7) stores 7.
        nanoSlot = Math.max(0, slot);
    }

    /**
     * Return the terrarium for {@code pos} if there is one, {@code null} otherwise.
     * Top-level terrariums answer directly; nano tanks hand back the terrarium in the
     * managed slot, falling back to slot 0 when that slot has none.
     */
    @Nullable
    public static BlockEntity at(@Nullable Level level, BlockPos pos) {
        // With no level there is nothing to look up, so the caller gets null as it would for any
        // non-tank block.
        if (level == null) return null;
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof NanoTankBlockEntity nano) {
            TerrariumBlockEntity tank = nano.existing(nanoSlot);
            // An empty managed slot falls back to slot 0, so a stale slot number still reaches a
            // terrarium. Null only when slot 0 is empty too.
            return tank != null ? tank : nano.existing(0);
        }
        // Any other block entity, or none at all, yields null.
        return be instanceof TerrariumBlockEntity ? be : null;
    }
}
