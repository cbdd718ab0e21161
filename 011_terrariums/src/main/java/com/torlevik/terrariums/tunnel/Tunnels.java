/*
 * Registers one glass arch block and its block item for each panel id in ModBlocks.PANEL_GLASS,
 * keeping them in insertion-ordered maps keyed by arch id. The maps are filled by the static
 * initializer when the class loads, but the entries only come into being once init attaches both
 * registers to the event bus. panelOf reverses the link, going from an arch or dome block back to
 * the panel block it was made from through the panel id the piece stores.
 */
package com.torlevik.terrariums.tunnel;

import com.torlevik.terrariums.registry.ModBlocks;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Tunnels: glass arches and domes, one of each per glass panel, each
 * with its block item. Domes are currently disabled.
 */
public final class Tunnels {

    /**
     * These registers are separate from ModBlocks.BLOCKS but share the "terrariums" namespace, so
     * arch ids must not clash with ids registered there.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "terrariums");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "terrariums");

    /** arch id -> arch block / item. */
    public static final Map<String, DeferredHolder<Block, GlassArchBlock>> ARCHES = new LinkedHashMap<>();
    public static final Map<String, DeferredHolder<Item, BlockItem>> ARCH_ITEMS = new LinkedHashMap<>();

    /** dome id -> dome block / item — empty while domes are off. */
    public static final Map<String, DeferredHolder<Block, GlassDomeBlock>> DOMES = new LinkedHashMap<>();
    public static final Map<String, DeferredHolder<Item, BlockItem>> DOME_ITEMS = new LinkedHashMap<>();

    /** Domes are off. */
    public static final boolean DOMES_ON = false;

    static {
        // An id is derived from its panel, e.g. "tinted_glass_panel" becomes "tinted_glass_arch",
        // and the maps keep PANEL_GLASS order.
        for (String panel : ModBlocks.PANEL_GLASS) {
            String id = panel.replace("_panel", "_arch");
            // The panel id passed last is stored in the arch and later read by panelOf.
            var block = BLOCKS.register(id, key -> new GlassArchBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, key))
                    .strength(0.3f)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .forceSolidOn()
                    .isValidSpawn((s, l, p, e) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false), panel));
            ARCHES.put(id, block);
            // block.get() sits inside the item supplier, so it runs during item registration,
            // after the block holder is bound; called here directly it would run before anything
            // is registered.
            ARCH_ITEMS.put(id, ITEMS.register(id, key -> new BlockItem(block.get(), itemProps(key))));
        }
        for (String panel : new String[0]) { // domes are off: no panels get a dome
            String id = panel.replace("_panel", "_dome");
            var block = BLOCKS.register(id, key -> new GlassDomeBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, key))
                    .strength(0.3f)
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .forceSolidOn()
                    .isValidSpawn((s, l, p, e) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false), panel));
            DOMES.put(id, block);
            DOME_ITEMS.put(id, ITEMS.register(id, key -> new BlockItem(block.get(), itemProps(key))));
        }
    }

    private Tunnels() {}

    /** The panel block a piece came from, or null when it is not an arch or dome. */
    public static Block panelOf(Block piece) {
        // Blocks that are neither arches nor domes leave glass null, which yields a null result.
        String glass = piece instanceof GlassArchBlock arch ? arch.glass
                : piece instanceof GlassDomeBlock dome ? dome.glass : null;
        // The stored id came from PANEL_GLASS, so the lookup finds a panel holder; get() needs
        // registration to have finished.
        return glass == null ? null : ModBlocks.GLASS_PANELS.get(glass).get();
    }

    /**
     * useBlockDescriptionPrefix gives the item the block's translation key, so both show the same
     * name.
     */
    private static Item.Properties itemProps(Identifier id) {
        return new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, id))
                .useBlockDescriptionPrefix();
    }

    /**
     * Both registers must be attached to the bus, or none of the arches or their items are
     * registered.
     */
    public static void init(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
