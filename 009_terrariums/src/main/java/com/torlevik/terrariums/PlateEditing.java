package com.torlevik.terrariums;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

/** Opens the lamp plate editor through a hook, so common code need not
 *  reference its client screen. */
public final class PlateEditing {

    /**
     * This does nothing until a client sets it, so open() on a side without one is a no-op.
     */
    private static java.util.function.Consumer<BlockPos> opener = p -> {};

    private PlateEditing() {}

    /**
     * Each call replaces the previous opener.
     */
    public static void setOpener(java.util.function.Consumer<BlockPos> open) {
        opener = open;
    }

    public static void open(BlockPos pos) {
        opener.accept(pos);
    }
}
