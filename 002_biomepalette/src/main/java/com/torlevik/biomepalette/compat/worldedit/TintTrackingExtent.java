package com.torlevik.biomepalette.compat.worldedit;

import com.torlevik.biomepalette.tint.ServerTintStore;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.extent.AbstractDelegateExtent;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/** Keeps the {@link ServerTintStore} in step with what an edit leaves behind. */
final class TintTrackingExtent extends AbstractDelegateExtent {

    private final ServerTintStore store;
    /**
     * Every call to at() returns this same object, overwritten with the new coordinates.
     */
    private final class_2338.class_2339 cursor = new class_2338.class_2339();

    TintTrackingExtent(final Extent delegate, final class_3218 level) {
        super(delegate);
        this.store = ServerTintStore.get(level);
    }

    @Override
    public BaseBlock getFullBlock(final BlockVector3 position) {
        final var block = super.getFullBlock(position);
        // With an empty store, every read skips the per-position lookup.
        if (store.isEmpty()) {
            return block; // nothing tinted, nothing to look up
        }
        final var tint = store.get(at(position));
        return tint == null ? block : TintTag.attach(block, tint, store.blendAt(at(position)));
    }

    @Override
    public <T extends BlockStateHolder<T>> boolean setBlock(final BlockVector3 position, final T block)
            throws WorldEditException {
        // The tag is stripped before the block reaches the world. The tint is kept in the store
        // instead.
        final var tint = TintTag.read(block);
        final var changed = tint == null
                ? super.setBlock(position, block)
                : super.setBlock(position, TintTag.strip(block));
        // record() runs first so it can never be short-circuited; it must run even when the block
        // itself changed. Either change counts as a change.
        return record(position, tint, TintTag.blend(block)) || changed;
    }

    /** Records the tint at {@code position}; reports whether the store changed. */
    private boolean record(final BlockVector3 position, final @Nullable net.minecraft.class_2960 tint, final int blend) {
        final var pos = at(position);
        if (tint == null) {
            // an untinted block only clears a tint that is already recorded
            if (store.isEmpty() || !store.has(pos)) {
                return false;
            }
            store.set(pos, null);
            return true;
        }
        // An identical tint and blend is not written again.
        if (tint.equals(store.get(pos)) && store.blendAt(pos) == blend) {
            return false;
        }
        store.set(pos, tint, blend);
        return true;
    }

    private net.minecraft.class_2338 at(final BlockVector3 position) {
        return cursor.method_10103(position.getBlockX(), position.getBlockY(), position.getBlockZ());
    }
}
