/*
 * Client-only mod-bus handlers: one binds the tinting table menu type to its screen, and the other
 * wraps two of the baked item-stack models in TintedItemBakedModel after baking.
 */
package com.torlevik.biomepalette.client;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.client.model.TintedItemBakedModel;
import com.torlevik.biomepalette.client.screen.TintingTableScreen;
import com.torlevik.biomepalette.registry.BPMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = BiomePalette.MOD_ID, value = Dist.CLIENT)
public final class BPClient {
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(BPMenus.TINTING_TABLE.get(), (menu, inv, title) -> new TintingTableScreen(menu, inv, title));
    }

    @SubscribeEvent
    public static void modifyBakedModels(ModelEvent.ModifyBakingResult event) {
        var models = event.getBakingResult().itemStackModels();
        // Each name is looked up among the baked item models, and a missing model is left absent
        // rather than wrapped.
        for (var name : new String[]{"tinted_block", "tinted_bucket"}) {
            var id = BiomePalette.id(name);
            var existing = models.get(id);
            if (existing != null) {
                // The flag is true only for the bucket model; the wrapper replaces the original
                // under the same id.
                models.put(id, new TintedItemBakedModel(existing, name.equals("tinted_bucket")));
            }
        }
    }
}
