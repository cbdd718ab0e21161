package com.torlevik.biomepalette.mixin;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the layer array and active layer count of {@link ItemStackRenderState}. */
@Mixin(ItemStackRenderState.class)
public interface ItemStackRenderStateAccessor {

    /**
     * Read layers only up to the layer count; the array's length is not the number of active
     * layers.
     */
    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] biomepalette$layers();

    @Accessor("activeLayerCount")
    int biomepalette$layerCount();
}
