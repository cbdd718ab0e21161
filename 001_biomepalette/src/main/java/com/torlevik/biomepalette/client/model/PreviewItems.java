package com.torlevik.biomepalette.client.model;

import com.torlevik.biomepalette.BiomePalette;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Builds a fresh ItemStack of the item a tinted item came from, for preview rendering. */
public final class PreviewItems {

    /**
     * Builds the stack from the item alone, so no data from the tinted stack carries over.
     */
    public static ItemStack original(Item item) {
        ItemStack stack = new ItemStack(item);
        // sugar cane uses the mod's preview model
        if (item == Items.SUGAR_CANE) {
            // Only sugar cane gets a model override; every other item keeps its default model.
            stack.set(DataComponents.ITEM_MODEL, BiomePalette.id("sugar_cane_preview"));
        }
        return stack;
    }

    private PreviewItems() {
    }
}
