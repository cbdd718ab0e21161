/*
 * Sets up the mod when the loader constructs it, wiring deferred registers, subsystem init, the
 * chunk ticket listener and both configs onto the mod event bus. Blocks, items and block entities
 * always register. The creative tab registers only when the workshop mod is absent, and the config
 * screen only on a client. id() and HABITAT_DIM build identifiers in the mod's namespace.
 */
package com.torlevik.terrariums;

import com.torlevik.terrariums.client.screen.TerrariumsConfigScreen;
import com.torlevik.terrariums.habitat.HabitatManager;
import com.torlevik.terrariums.net.TerrariumsNetwork;
import com.torlevik.terrariums.registry.ModBlockEntities;
import com.torlevik.terrariums.registry.ModBlocks;
import com.torlevik.terrariums.registry.ModCreativeTabs;
import com.torlevik.terrariums.registry.ModItems;
import com.torlevik.terrariums.tunnel.Tunnels;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;

@Mod(TerrariumsMod.MODID)
public class TerrariumsMod {

    /**
     * The namespace for every identifier built here, including the habitat dimension and those
     * from id().
     */
    public static final String MODID = "terrariums";

    /** The shared mod suite id. When that mod is installed it owns the
     *  creative tab registration instead of this mod. */
    public static final String WORKSHOP = "natureworkshop";

    /** The dimension the habitats live in. */
    public static final ResourceKey<Level> HABITAT_DIM = ResourceKey.create(
            Registries.DIMENSION,
            net.minecraft.resources.Identifier.fromNamespaceAndPath(MODID, "habitat"));

    public TerrariumsMod(IEventBus modEventBus, ModContainer container) {
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        // When the workshop mod is installed it owns the shared creative tab.
        if (!ModList.get().isLoaded(WORKSHOP)) {
            ModCreativeTabs.TABS.register(modEventBus);
        }
        Tunnels.init(modEventBus);
        TerrariumsNetwork.init(modEventBus);
        // Registers the habitat chunk ticket controller.
        modEventBus.addListener(TerrariumsMod::registerTicketControllers);
        // Both specs are built in their classes' static initializers, which run on first access
        // here; the general settings register as LOCAL and the display settings as CLIENT.
        container.registerConfig(ModConfig.Type.LOCAL, TerrariumsConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, TerrariumsClientConfig.SPEC);
        // The screen class is touched only on the client dist, so a dedicated server never runs
        // its registration.
        if (FMLEnvironment.getDist().isClient()) {
            com.torlevik.terrariums.client.screen.TerrariumsConfigScreen.register(container);
        }
    }

    private static void registerTicketControllers(RegisterTicketControllersEvent event) {
        event.register(com.torlevik.terrariums.habitat.HabitatManager.CHUNK_TICKETS);
    }

    /**
     * For example, id("habitat") gives terrariums:habitat, the same location HABITAT_DIM uses.
     */
    public static net.minecraft.resources.Identifier id(String path) {
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(MODID, path);
    }
}
