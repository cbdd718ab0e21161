package com.torlevik.biomepalette.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockStandIn {

    BlockState original(BlockGetter level, BlockPos pos, BlockState rendered);

    /**
     * Registers a hook for your own blocks, from your mod's constructor. Return the vanilla
     * state for a stand-in, or null to leave the block alone.
     */
    static void register(BlockStandIn lookup) {
        Holder.LOOKUPS.add(lookup);
    }

    /**
     * The first registered lookup that gives a non-null state different from the given one wins;
     * with no such answer the state comes back unchanged.
     */
    static BlockState of(BlockGetter level, BlockPos pos, BlockState state) {
        for (BlockStandIn lookup : Holder.LOOKUPS) {
            BlockState original = lookup.original(level, pos, state);
            if (original != null && original != state)
                return original;
        }
        return state;
    }

    /** Holds the registered lookups, since an interface cannot have private fields. */
    final class Holder {
        private Holder() {}
        /**
         * Copy-on-write, so of() can iterate while a mod still registers a lookup.
         */
        private static final List<BlockStandIn> LOOKUPS = new CopyOnWriteArrayList<>();
    }
}
