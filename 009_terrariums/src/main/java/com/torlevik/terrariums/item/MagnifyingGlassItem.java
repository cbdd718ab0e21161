package com.torlevik.terrariums.item;

import net.minecraft.world.item.SpyglassItem;

/**
 * The magnifying glass: held up like a spyglass. While it is in use the loupe overlay reads out
 * the terrarium in view (see {@code LoupeHud}).
 */
public class MagnifyingGlassItem extends SpyglassItem {
    /**
     * All use behaviour comes from SpyglassItem.
     */
    public MagnifyingGlassItem(Properties properties) {
        super(properties);
    }
}
