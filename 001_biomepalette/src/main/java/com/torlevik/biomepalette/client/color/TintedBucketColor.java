package com.torlevik.biomepalette.client.color;

import com.torlevik.biomepalette.tint.BiomeLookup;
import com.torlevik.biomepalette.tint.TintData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;

/**
 * Colours a bucket's fluid layer with the water colour of the stack's stored biome.
 */
public class TintedBucketColor {

    /** The tint index of the fluid layer. */
    private static final int FLUID_LAYER = 1;

    /**
     * Returns -1 for every layer except the fluid layer, and when the stack, the level or the
     * biome gives no colour; callers skip -1.
     */
    public int getColor(ItemStack itemStack, int tintIndex) {
        if (tintIndex != FLUID_LAYER) return -1;
        Identifier biomeId = TintData.biome(itemStack);
        if (biomeId == null) return -1;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return -1;
        Holder<Biome> biome = BiomeLookup.resolve(level.registryAccess(), biomeId);
        if (biome == null) return -1; // unknown biome - leave the bucket uncoloured
        // The water colour carries no alpha here, so the high byte is forced to 0xFF.
        return 0xFF000000 | biome.value().getWaterColor();
    }
}
