/*
 * Stores a biome tint on a block that another block item places. The held stack names a source
 * item and a biome. A one-count copy of the source item places the block through a new placement
 * context. The tint is then recorded at the position that placement settled on: in the world's
 * tint store and placement marks on the logical server, or in the client store on the physical
 * client. A double-height block also gets the tint on its upper half.
 */
package com.torlevik.biomepalette.item;

import com.torlevik.biomepalette.BPDebug;
import com.torlevik.biomepalette.client.ClientTintStore;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintData;
import com.torlevik.biomepalette.tint.TintPlacements;

import java.util.List;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

/**
 * Item holding a tinted copy of another block item. Placement is delegated to the source block item, then the
 * tint is stored at the placed position.
 */
public class TintedBlockItem extends class_1792 {
    public TintedBlockItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1799 held = context.method_8041();
        // Without a source that is a block item, or without a biome, the use passes and nothing is
        // placed.
        class_1792 source = TintData.sourceItem(held);
        class_2960 biome = TintData.biome(held);
        if (!(source instanceof class_1747 sourceBlockItem) || biome == null) {
            return class_1269.field_5811;
        }

        class_1937 level = context.method_8045();
        class_1657 player = context.method_8036();
        // Rebuilds the hit from the click location, face, block position and inside flag so that a
        // fresh placement context can be built around the proxy stack.
        class_3965 hit = new class_3965(context.method_17698(), context.method_8038(), context.method_8037(), context.method_17699());
        // The source item places from this throwaway stack, so the held tinted stack is never
        // consumed by that call; its count is reduced separately below.
        class_1799 proxy = new class_1799(source, 1);
        class_1750 placeContext = new class_1750(level, player, context.method_20287(), proxy, hit);
        class_1269 result = sourceBlockItem.method_7712(placeContext);
        // A failed or non-consuming placement returns as-is, with no tint stored and no item used.
        if (!result.method_23665()) {
            return result;
        }

        // The placement context's position is used instead of the clicked one, because placement
        // can land on the neighbouring block rather than the one clicked.
        applyTint(level, placeContext.method_8037(), biome, TintData.blend(held));
        // A null player counts as not creative, so the stack still shrinks by one.
        if (player == null || !player.method_31549().field_7477) {
            held.method_7934(1);
        }
        return result;
    }

    private static void applyTint(class_1937 level, class_2338 pos, class_2960 biome, int blend) {
        // The server branch returns early, so in a single-player game the client store is only
        // written from the client-side world.
        if (level instanceof class_3218 serverLevel) {
            ServerTintStore store = ServerTintStore.get(serverLevel);
            store.set(pos, biome, blend);
            TintPlacements.mark(pos);
            BPDebug.trace("place-server", "stored %s at %s", biome, pos);
            // The block is already placed by now, so its state decides whether an upper half
            // exists.
            class_2338 second = secondHalfOf(level, pos); // Double-height blocks get the tint on both halves.
            if (second != null) {
                store.set(second, biome, blend);
                TintPlacements.mark(second);
            }
            return;
        }
        // Only reference the client store on the physical client.
        if (level.field_9236 && net.fabricmc.loader.api.FabricLoader.getInstance().getEnvironmentType()
                == net.fabricmc.api.EnvType.CLIENT) {
            BPDebug.trace("place-client", "applied %s at %s", biome, pos);
            ClientTintStore.put(pos, biome, blend);
            class_2338 second = secondHalfOf(level, pos);
            if (second != null) {
                ClientTintStore.put(second, biome, blend);
            }
        }
    }

    /**
     * The upper half of a double-height block whose lower half sits at {@code pos}, or null when there is none.
     */
    @Nullable
    private static class_2338 secondHalfOf(class_1937 level, class_2338 pos) {
        // Example: for a door placed with its lower half at y=64, the half property reads lower
        // and y=65 holds the same block, so y=65 is returned. A state without the property, or an
        // upper half, gives null.
        class_2680 state = level.method_8320(pos);
        if (!state.method_28498(class_2741.field_12533)) {
            return null;
        }
        if (state.method_11654(class_2741.field_12533) == net.minecraft.class_2756.field_12607) {
            class_2338 above = pos.method_10084();
            return level.method_8320(above).method_27852(state.method_26204()) ? above : null;
        }
        return null;
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        class_1792 source = TintData.sourceItem(stack);
        class_2960 biome = TintData.biome(stack);
        // Missing data falls back to the plain item name, so an untagged stack still shows a name.
        if (source == null || biome == null) {
            return super.method_7864(stack);
        }
        return class_2561.method_43469("item.biomepalette.tinted_block.named",
                com.torlevik.biomepalette.tint.BiomeNames.display(biome), source.method_7848());
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 level, List<class_2561> tooltip, class_1836 flag) {
        super.method_7851(stack, level, tooltip, flag);
        class_2960 biome = TintData.biome(stack);
        if (biome != null) {
            tooltip.add(class_2561.method_43469("tooltip.biomepalette.tinted_from", com.torlevik.biomepalette.tint.BiomeNames.display(biome))
                    .method_27692(net.minecraft.class_124.field_1080));
        }
        // The raw biome id is shown only with advanced tooltips enabled.
        if (flag.method_8035() && biome != null) {
            tooltip.add(class_2561.method_43470(biome.toString()).method_27692(net.minecraft.class_124.field_1063));
        }
    }
}
