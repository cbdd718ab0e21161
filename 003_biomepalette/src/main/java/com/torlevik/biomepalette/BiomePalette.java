package com.torlevik.biomepalette;

import com.mojang.logging.LogUtils;
import com.torlevik.biomepalette.compat.worldedit.WorldEditCompat;
import com.torlevik.biomepalette.registry.BPBlocks;
import com.torlevik.biomepalette.registry.BPCreativeTabs;
import com.torlevik.biomepalette.registry.BPDataComponents;
import com.torlevik.biomepalette.registry.BPItems;
import com.torlevik.biomepalette.registry.BPLootModifiers;
import com.torlevik.biomepalette.registry.BPMenus;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

/**
 * Mod entry point. Registers the mod's registry objects on the mod bus and wires up the
 * common config.
 */
@Mod(BiomePalette.MOD_ID)
public class BiomePalette {

    public static final String MOD_ID = "biomepalette";
    public static final Logger LOGGER = LogUtils.getLogger();

    public BiomePalette(IEventBus modBus, ModContainer container) {
        modBus.addListener(this::commonSetup);

        // Register deferred-register blocks, items, menus, tabs, loot modifiers and data components.
        BPBlocks.register(modBus);
        BPItems.register(modBus);
        BPMenus.register(modBus);
        BPCreativeTabs.register(modBus);
        BPLootModifiers.register(modBus);
        BPDataComponents.register(modBus);

        // The spec is stored in a file with this fixed name; changing the name makes the mod read
        // a new, default config.
        container.registerConfig(ModConfig.Type.COMMON, BPConfig.SPEC, "biomepalette-common.toml");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // Queued work runs later on the main thread, one task after another, rather than on the
        // parallel setup thread.
        event.enqueueWork(() -> {
            // The loaded check runs before anything touches WorldEditCompat, so without WorldEdit
            // the compat class is never loaded and its WorldEdit imports never resolve.
            if (!ModList.get().isLoaded("worldedit")) { return; }
            try {
                WorldEditCompat.init();
            } catch (LinkageError | RuntimeException failed) {
                // WorldEdit is optional. If its API classes are absent or mismatched, the
                // integration is skipped and the mod still loads.
                LOGGER.warn("WorldEdit integration could not be initialized", failed);
            }
        });
    }

    /**
     * For example, id("brush") gives the identifier biomepalette:brush.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
