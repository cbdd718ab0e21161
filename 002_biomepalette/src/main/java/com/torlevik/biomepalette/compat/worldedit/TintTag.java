package com.torlevik.biomepalette.compat.worldedit;

import com.sk89q.jnbt.CompoundTag;
import com.sk89q.jnbt.CompoundTagBuilder;
import com.sk89q.jnbt.StringTag;
import com.sk89q.jnbt.Tag;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockStateHolder;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The bridge between a block's biome tint and WorldEdit's block model: reserved NBT keys on
 * the block. Because the tint travels with the block, {@code //copy} carries it and
 * {@code //paste} re-applies it when the extent records the block back.
 */
public final class TintTag {

    /**
     * This key is stored in block NBT that gets copied and pasted. Blocks carrying a renamed key
     * would read as untinted.
     */
    public static final String KEY = "BiomePaletteTint";

    private TintTag() {
    }

    /** The biome tint carried by {@code block}, or {@code null} when untinted. */
    public static @Nullable net.minecraft.class_2960 read(final BlockStateHolder<?> block) {
        // Only a BaseBlock carries NBT, so a bare state always counts as untinted.
        if (!(block instanceof BaseBlock base)) {
            return null;
        }
        final var nbt = base.getNbtData();
        if (nbt == null || !nbt.containsKey(KEY)) {
            return null;
        }
        return net.minecraft.class_2960.method_12829(nbt.getString(KEY));
    }

    /** {@code block} as a full block carrying {@code biome}. */
    public static BaseBlock attach(final BlockStateHolder<?> block,
            final net.minecraft.class_2960 biome) {
        // Blend 0 is the flat mode.
        return attach(block, biome, 0);
    }

    /**
     * The blend mode carried by {@code block}, clamped to 0..2 - 0 when there is no tag.
     */
    public static int blend(final BlockStateHolder<?> block) {
        final var nbt = block instanceof BaseBlock base ? base.getNbtData() : null;
        // A missing blend key reads as 0. Stored values outside the range are clamped: 5 becomes 2
        // and -1 becomes 0.
        return nbt == null ? 0 : Math.max(0, Math.min(2, nbt.getInt("BiomePaletteBlend")));
    }

    /** {@code block} as a full block carrying {@code biome} at {@code blend}, other NBT kept. */
    public static BaseBlock attach(final BlockStateHolder<?> block,
            final net.minecraft.class_2960 biome, final int blend) {
        final var nbt = block instanceof BaseBlock base ? base.getNbtData() : null;
        // Only the two tag keys are touched, so the block's other NBT is kept.
        final var builder = nbt == null ? CompoundTagBuilder.create() : nbt.createBuilder();
        // The new block is built from the plain state, and the builder re-adds the old NBT. An
        // existing tint and blend are overwritten.
        return block.toImmutableState().toBaseBlock(builder
                .putString(KEY, biome.toString())
                .putInt("BiomePaletteBlend", blend)
                .build());
    }

    /** {@code block} with any biome tag stripped, back to the untinted block. */
    public static BaseBlock strip(final BlockStateHolder<?> block) {
        if (!(block instanceof BaseBlock base)) {
            // A non-BaseBlock has no NBT, so there is nothing to strip.
            return block.toBaseBlock();
        }
        final var nbt = base.getNbtData();
        if (nbt == null || !nbt.containsKey(KEY)) {
            return base;
        }
        // The removals below work on this copy, not on the block's own tag.
        final var values = new HashMap<String, Tag>(nbt.getValue());
        values.remove(KEY);
        values.remove("BiomePaletteBlend");
        // Without a block entity the remaining NBT is dropped; block entities keep theirs.
        if (!isBlockEntity(values)) {
            return base.toImmutableState().toBaseBlock();
        }
        return base.toImmutableState().toBaseBlock(new CompoundTag(values));
    }

    /**
     * Only a non-empty string "id" counts; a missing, empty or non-string id does not.
     */
    private static boolean isBlockEntity(final Map<String, Tag> values) {
        // Block entity NBT carries a non-empty id.
        return values.get("id") instanceof StringTag id && !id.getValue().isEmpty();
    }
}
