/*
 * Creates the block registry helper and registers the tinting table block under the mod namespace
 * when this class first initialises; calling register() is what forces that initialisation,
 * because BPRegistry registers each entry eagerly.
 */
package com.torlevik.biomepalette.registry;

import com.torlevik.biomepalette.block.TintingTableBlock;

import java.util.function.Supplier;

import net.minecraft.class_2248;
import net.minecraft.class_2498;
import net.minecraft.class_2766;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_7924;

/** All of the mod's blocks. */
public final class BPBlocks {

    public static final BPRegistry<class_2248> BLOCKS =
        BPRegistry.create(class_7924.field_41254, "biomepalette");

    /**
     * The factory runs once inside BLOCKS.register, so this supplier always hands back that same
     * block instance.
     */
    public static final Supplier<class_2248> TINTING_TABLE = BLOCKS.register("tinting_table",
        () -> new TintingTableBlock(class_4970.class_2251.method_9637()
            .method_31710(class_3620.field_15996)
            .method_51368(class_2766.field_12651)
            .method_9632(2.5F)
            .method_9626(class_2498.field_11547)
            .method_50013()));

    private BPBlocks() {
    }

    public static void register() {
        BLOCKS.register();
    }
}
