/*
 * Wraps an edit session's extent so that tint travels through WorldEdit as block NBT while the
 * world receives untagged blocks. Writes strip the tag and record the biome and blend in the
 * level's ServerTintStore. Reads look the position up and attach the tag again, so copied blocks
 * carry their tint into a paste.
 */
package com.torlevik.biomepalette.compat.worldedit;

import com.torlevik.biomepalette.tint.ServerTintStore;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.extent.AbstractDelegateExtent;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * The WorldEdit session's view of the world. Tint tags are stripped from set blocks and kept in
 * the server store instead; reads re-attach the tag so copy-paste carries tint.
 */
final class TintTrackingExtent extends AbstractDelegateExtent {
	private final ServerTintStore store;
	/**
	 * at() overwrites and returns this one mutable position, so each result is valid only until
	 * the next call.
	 */
	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

	TintTrackingExtent(Extent extent, ServerLevel level) {
		super(extent);
		this.store = ServerTintStore.get(level);
	}

	@Override
	public BaseBlock getFullBlock(BlockVector3 position) {
		BaseBlock block = super.getFullBlock(position);
		// An empty store skips the position lookups.
		if (store.isEmpty()) {
			return block;
		}
		Identifier tint = store.get(at(position));
		return tint == null ? block : TintTag.attach(block, tint, store.blendAt(at(position)));
	}

	@Override
	public <T extends BlockStateHolder<T>> boolean setBlock(BlockVector3 position, T block) throws WorldEditException {
		Identifier tint = TintTag.read(block);
		boolean changed = tint == null
			? super.setBlock(position, block)
			: super.setBlock(position, (T) TintTag.strip(block));
		// The blend is read from the original block, before stripping. record is the left operand,
		// so it always runs. Setting an untagged block clears any tint stored at that position.
		return record(position, tint, TintTag.blend(block)) || changed;
	}

	/** Writes one tint change straight to the store; reports whether anything changed. */
	private boolean record(BlockVector3 vector, @Nullable Identifier tint, int blend) {
		BlockPos pos = at(vector);
		if (tint == null) {
			if (!store.isEmpty() && store.has(pos)) {
				store.set(pos, null);
				return true;
			}
			return false;
		}
		// When the same biome and mode are already stored, nothing is written, and a repeated set
		// reports no change.
		if (tint.equals(store.get(pos)) && store.blendAt(pos) == blend) {
			return false;
		}
		store.set(pos, tint, blend);
		return true;
	}

	private BlockPos at(BlockVector3 vector) {
		return cursor.set(vector.getBlockX(), vector.getBlockY(), vector.getBlockZ());
	}
}
