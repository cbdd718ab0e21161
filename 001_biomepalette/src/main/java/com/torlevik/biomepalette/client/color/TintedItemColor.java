/*
 * Works out an item's tint colour for one tint index from the block and biome recorded on the
 * stack. It returns -1 whenever no colour can be given: missing data, no level, an unresolved
 * biome, no tint source for that index, or a source that throws.
 */
package com.torlevik.biomepalette.client.color;

import com.torlevik.biomepalette.client.BiomeStandIn;
import com.torlevik.biomepalette.tint.BiomeLookup;
import com.torlevik.biomepalette.tint.BiomeOverrideGetter;
import com.torlevik.biomepalette.tint.TintData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Item colour for tinted items: runs the source block's tint source against the stack's stored biome.
 */
public class TintedItemColor {

    /**
     * The tint source is always asked about the origin, so the item's own location never enters
     * the call.
     */
    private static final BlockPos ANCHOR = BlockPos.ZERO;

    public int getColor(ItemStack itemStack, int tintIndex) {
        Block sourceBlock = TintData.sourceBlock(itemStack);
        Identifier biomeId = TintData.biome(itemStack);
        if (sourceBlock == null || biomeId == null) return -1;

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return -1;
        Holder<Biome> biome = BiomeLookup.resolve(level.registryAccess(), biomeId);
        if (biome == null) return -1; // unknown biome - leave the item uncoloured

        // The source block's default state stands for the item, whatever state it was taken from.
        BlockState stand = sourceBlock.defaultBlockState();
        try {
            // The result is OR-ed with 0xFF000000 to make it opaque, so a source colour of
            // 0x77AB2F is returned as 0xFF77AB2F.
            BlockTintSource src = Minecraft.getInstance()
                    .getBlockColors()
                    .getTintSource(stand, tintIndex);
            if (src == null) return -1;
            // a tint source that throws leaves the item uncoloured
            return 0xFF000000
                    | BiomeStandIn.with(biome, () -> src.colorInWorld(stand, new BiomeOverrideGetter(level, biome, ANCHOR, stand), ANCHOR));
        } catch (Throwable tintBreaker) {
            return -1;
        }
    }
}
