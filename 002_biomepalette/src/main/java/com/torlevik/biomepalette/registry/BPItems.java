/*
 * Registers the mod's items, each eagerly as its static field initialises, so loading this class
 * is what places them in the item registry. The tinting table item wraps the block from BPBlocks.
 * The brush and bucket share one item class and differ only by a boolean flag.
 */
package com.torlevik.biomepalette.registry;

import com.torlevik.biomepalette.item.BiomePaintItem;
import com.torlevik.biomepalette.item.TintedBlockItem;
import com.torlevik.biomepalette.item.TintedWaterBucketItem;

import java.util.function.Supplier;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_7924;

/** All of the mod's items (including the block items for our blocks). */
public final class BPItems {

    public static final BPRegistry<class_1792> ITEMS =
        BPRegistry.create(class_7924.field_41197, "biomepalette");

    /**
     * Reading BPBlocks.TINTING_TABLE here initialises BPBlocks first if needed, so the block is
     * registered before its item.
     */
    public static final Supplier<class_1792> TINTING_TABLE = ITEMS.register("tinting_table",
        () -> new class_1747(BPBlocks.TINTING_TABLE.get(), new class_1792.class_1793()));

    public static final Supplier<class_1792> TINTED_BLOCK = ITEMS.register("tinted_block",
        () -> new TintedBlockItem(new class_1792.class_1793()));

    /** The bucket form of the tinted carrier: stacks to 1 and leaves an empty bucket behind as a
     *  crafting remainder. */
    public static final Supplier<class_1792> TINTED_BUCKET = ITEMS.register("tinted_bucket",
        () -> new TintedWaterBucketItem(new class_1792.class_1793().method_7889(1)
            .method_7896(class_1802.field_8550)));

    public static final Supplier<class_1792> BIOME_BRUSH = ITEMS.register("biome_brush",
        () -> new BiomePaintItem(new class_1792.class_1793().method_7889(1), false));

    public static final Supplier<class_1792> BIOME_BUCKET = ITEMS.register("biome_bucket",
        () -> new BiomePaintItem(new class_1792.class_1793().method_7889(1), true));

    private BPItems() {
    }

    /**
     * ITEMS.register() does nothing itself; calling this method matters only because it triggers
     * the static initialisers above.
     */
    public static void register() {
        ITEMS.register();
    }
}
