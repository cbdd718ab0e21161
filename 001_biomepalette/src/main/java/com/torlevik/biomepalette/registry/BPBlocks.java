/*
 * Registers the mod's single block, the tinting table, through a deferred register in the
 * biomepalette namespace. The block itself is only built when the block registry fires, and
 * nothing is registered until register is called with the mod event bus. BPItems and
 * BPCreativeTabs reach it through this holder's get.
 */
package com.torlevik.biomepalette.registry;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.block.TintingTableBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BPBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "biomepalette");

    /**
     * The id given to setId repeats the registry name "tinting_table", so renaming one means
     * renaming the other.
     */
    public static final DeferredHolder<Block, Block> TINTING_TABLE = BLOCKS.register(
            "tinting_table",
            () -> new TintingTableBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, BiomePalette.id("tinting_table")))
                    .mapColor(MapColor.WOOD)
                    .instrument(NoteBlockInstrument.BASS)
                    .strength(2.5f)
                    .sound(SoundType.WOOD)
                    .ignitedByLava()));

    private BPBlocks() {}

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
