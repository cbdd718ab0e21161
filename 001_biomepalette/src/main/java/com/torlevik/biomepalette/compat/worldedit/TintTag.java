package com.torlevik.biomepalette.compat.worldedit;

import com.sk89q.jnbt.CompoundTag;
import com.sk89q.jnbt.CompoundTagBuilder;
import com.sk89q.jnbt.StringTag;
import com.sk89q.jnbt.Tag;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Tint data carried in a WorldEdit block's NBT: {@link #KEY} holds the biome identifier,
 * {@link #BLEND_KEY} the block's blend mode.
 */
public final class TintTag {
	public static final String KEY = "BiomePaletteTint";
	/** Sibling key for the block's blend mode. */
	private static final String BLEND_KEY = "BiomePaletteBlend";

	private TintTag() {
	}

	/** Reads the tagged tint, or null when the block carries no tag. */
	public static @Nullable Identifier read(BlockStateHolder<?> block) {
		if (!(block instanceof BaseBlock base)) {
			return null;
		}
		CompoundTag nbt = base.getNbtData();
		if (nbt == null || !nbt.containsKey(KEY)) {
			return null;
		}
		// A value that is not a valid identifier makes tryParse yield null, so the block reads as
		// untagged.
		return Identifier.tryParse(nbt.getString(KEY));
	}

	/** Tags the block with the biome and blend mode 0, keeping any existing block entity nbt. */
	public static BaseBlock attach(BlockStateHolder<?> block, Identifier biome) {
		return attach(block, biome, 0);
	}

	/** Reads the tagged blend mode, clamped to 0..2; a block without nbt reads as 0. */
	public static int blend(BlockStateHolder<?> block) {
		CompoundTag nbt = block instanceof BaseBlock base ? base.getNbtData() : null;
		// The clamp bounds whatever is stored: 5 reads as 2 and -3 reads as 0.
		return nbt == null ? 0 : Math.max(0, Math.min(2, nbt.getInt(BLEND_KEY)));
	}

	/** Tags the block with the biome and blend mode, keeping any existing block entity nbt. */
	public static BaseBlock attach(BlockStateHolder<?> block, Identifier biome, int blend) {
		CompoundTag nbt = block instanceof BaseBlock base ? base.getNbtData() : null;
		// Building on the existing compound keeps block-entity data next to the tag. Both keys are
		// overwritten if already present.
		CompoundTagBuilder builder = nbt == null ? CompoundTagBuilder.create() : nbt.createBuilder();
		// The immutable state carries no nbt, so the built compound becomes the block's only nbt.
		return block.toImmutableState().toBaseBlock(builder
			.putString(KEY, biome.toString())
			.putInt(BLEND_KEY, blend)
			.build());
	}

	/** Removes the tag. The nbt is dropped entirely when what remains is not a block entity. */
	public static BaseBlock strip(BlockStateHolder<?> block) {
		if (!(block instanceof BaseBlock base)) {
			// A holder that is not a BaseBlock has no nbt to strip.
			return block.toBaseBlock();
		}
		CompoundTag nbt = base.getNbtData();
		if (nbt == null || !nbt.containsKey(KEY)) {
			return base;
		}
		// Edits a copy, so the source block's compound is left as it was.
		Map<String, Tag<?, ?>> values = new HashMap<>(nbt.getValue());
		values.remove(KEY);
		// The blend key goes with the biome key, so no mode is left behind without a tint.
		values.remove(BLEND_KEY);
		// A compound left without a block-entity id is dropped, turning the result into a plain
		// block.
		if (!isBlockEntity(values)) {
			return base.toImmutableState().toBaseBlock();
		}
		return base.toImmutableState().toBaseBlock(new CompoundTag(values));
	}

	/** Block-entity compounds carry a non-empty type id under "id". */
	private static boolean isBlockEntity(Map<String, Tag<?, ?>> values) {
		// A missing, non-string or empty "id" all count as not a block entity.
		return values.get("id") instanceof StringTag id && !id.getValue().isEmpty();
	}
}
