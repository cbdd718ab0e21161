package com.torlevik.biomepalette.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

@FunctionalInterface
public interface BlockStandIn {

    class_2680 original(class_1922 level, class_2338 pos, class_2680 rendered);

    /**
     * Registers a hook for your own blocks, from your {@code ModInitializer}. Return the vanilla
     * state for a stand-in, or null to leave the block alone.
     */
    static void register(BlockStandIn lookup) {
        Holder.LOOKUPS.add(lookup);
    }

    /**
     * The first lookup that gives a non-null state different from the input wins. With none, the
     * input state is returned unchanged.
     */
    static class_2680 of(class_1922 level, class_2338 pos, class_2680 state) {
        for (BlockStandIn lookup : Holder.LOOKUPS) {
            class_2680 original = lookup.original(level, pos, state);
            if (original != null && original != state)
                return original;
        }
        return state;
    }

    /** Holds the registered lookups, since an interface cannot have private fields. */
    final class Holder {
        private Holder() {}
        /**
         * Copy-on-write, so the loop in of() never sees a register() made during iteration.
         */
        private static final List<BlockStandIn> LOOKUPS = new CopyOnWriteArrayList<>();
    }
}
