/*
 * Item model that fills the render state from either the source item or the wrapped model, then
 * overwrites the tint values of just the layers it added. It counts layers before and after
 * through ItemStackRenderStateAccessor, picks TintedBucketColor or TintedItemColor by the bucket
 * flag, and records each applied colour as a model identity element.
 */
package com.torlevik.biomepalette.client.model;

import com.torlevik.biomepalette.client.color.TintedBucketColor;
import com.torlevik.biomepalette.client.color.TintedItemColor;
import com.torlevik.biomepalette.mixin.ItemStackRenderStateAccessor;
import com.torlevik.biomepalette.tint.TintData;

import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The render-time ItemModel for tinted items: renders either the source item's model or the wrapped
 * fallback, then recolours every tint layer it added with this stack's biome colours.
 */
public final class TintedItemBakedModel implements ItemModel {
    private final ItemModel fallback;
    /**
     * When true, only the fluid layer at tint index 1 can be recoloured, and the source item's
     * model is never used.
     */
    private final boolean bucket;

    public TintedItemBakedModel(ItemModel fallback, boolean bucket) {
        this.fallback = fallback;
        this.bucket = bucket;
    }

    @Override
    public void update(
            ItemStackRenderState output,
            ItemStack stack,
            ItemModelResolver resolver,
            ItemDisplayContext displayContext,
            ClientLevel level,
            ItemOwner owner,
            int seed) {
        ItemStackRenderStateAccessor access = (ItemStackRenderStateAccessor) output;
        // Layers already present from earlier models are left alone; with 2 layers before and 3
        // after, only layer index 2 is recoloured.
        int layersBefore = access.biomepalette$layerCount();

        Item source = TintData.sourceItem(stack);
        if (!bucket && source != null && source != stack.getItem()) {
            // a non-bucket item with a different recorded source renders the source item's layers
            resolver.appendItemLayers(output, PreviewItems.original(source), displayContext, level, owner, seed);
        } else {
            fallback.update(output, stack, resolver, displayContext, level, owner, seed);
        }

        // recolour only the layers added above
        for (int i = layersBefore; i < access.biomepalette$layerCount(); i++) {
            IntList tintLayers = access.biomepalette$layers()[i].tintLayers();
            for (int t = 0; t < tintLayers.size(); t++) {
                // The position t within the layer's tint list is passed on as the tint index.
                int colors = bucket
                        ? new TintedBucketColor().getColor(stack, t)
                        : new TintedItemColor().getColor(stack, t);
                // A -1 leaves the layer's existing tint value unchanged and adds nothing to the
                // model identity.
                if (colors == -1) continue;
                tintLayers.set(t, colors);
                output.appendModelIdentityElement(colors);
            }
        }
    }
}
