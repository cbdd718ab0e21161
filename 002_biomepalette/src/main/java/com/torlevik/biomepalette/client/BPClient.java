/*
 * Client entry point. It binds TintingTableScreen to the tinting table menu type, registers colour
 * providers for the tinted block and tinted bucket items, wraps one baked model, and then
 * registers the client event hooks. The model hook runs after each model is baked. It replaces
 * only the model whose id is a class_1091 in the mod namespace with path tinted_block and variant
 * inventory, wrapping that model in TintedItemBakedModel.
 */
package com.torlevik.biomepalette.client;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.client.color.TintedBucketColor;
import com.torlevik.biomepalette.client.color.TintedItemColor;
import com.torlevik.biomepalette.client.model.TintedItemBakedModel;
import com.torlevik.biomepalette.client.screen.TintingTableScreen;
import com.torlevik.biomepalette.registry.BPItems;
import com.torlevik.biomepalette.registry.BPMenus;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1091;
import net.minecraft.class_2960;
import net.minecraft.class_3929;

public final class BPClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        class_3929.method_17542(BPMenus.TINTING_TABLE.get(), TintingTableScreen::new);

        ColorProviderRegistry.ITEM.register(new TintedItemColor(), BPItems.TINTED_BLOCK.get());
        ColorProviderRegistry.ITEM.register(new TintedBucketColor(), BPItems.TINTED_BUCKET.get());

        ModelLoadingPlugin.register(ctx -> ctx.modifyModelAfterBake().register((model, mctx) -> {
            class_2960 raw = mctx.id();
            // Ids that are not class_1091 have no variant to test, so they fall through and their
            // model is returned unchanged.
            if (raw instanceof class_1091 id
                    && id.method_12836().equals(BiomePalette.MOD_ID)
                    && id.method_12832().equals("tinted_block")
                    && "inventory".equals(id.method_4740())) {
                return new TintedItemBakedModel(model);
            }
            return model;
        }));

        BPClientEvents.register();
    }
}
