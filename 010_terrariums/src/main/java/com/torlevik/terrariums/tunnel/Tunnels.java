/*
 * Registers a glass arch block and its block item for each id in ModBlocks.PANEL_GLASS, using a
 * separate pair of deferred registers, and does the same for domes only when DOMES_ON is true.
 * Block and item maps share one derived id, so "tinted_glass_panel" becomes "tinted_glass_arch".
 * Each piece keeps the panel id it was built from, and panelOf uses it to map a piece back to its
 * panel block through ModBlocks.GLASS_PANELS. Calling init loads the class so the static block
 * runs.
 */
package com.torlevik.terrariums.tunnel;

import com.torlevik.terrariums.platform.DeferredHolder;
import com.torlevik.terrariums.platform.DeferredRegister;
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

/**
 * Registries for glass tunnel pieces: one arch segment per glass panel,
 * and dome pieces when {@link #DOMES_ON} is set.
 */
public final class Tunnels {

    /**
     * Same namespace as ModBlocks.BLOCKS; the _arch and _dome suffixes keep these names distinct
     * from the panel names.
     */
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(Registries.BLOCK, "terrariums");
    public static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(Registries.ITEM, "terrariums");

    /** Domes are not registered while this is false. */
    public static final boolean DOMES_ON = false;

    /** arch block id → arch segment. */
    public static final Map<String, DeferredHolder<Block, GlassArchBlock>> ARCHES =
        new LinkedHashMap<>();
    /**
     * Keyed by the same id as ARCHES.
     */
    public static final Map<String, DeferredHolder<Item, BlockItem>> ARCH_ITEMS =
        new LinkedHashMap<>();
    /**
     * Stays empty, like DOME_ITEMS, while DOMES_ON is false.
     */
    public static final Map<String, DeferredHolder<Block, GlassDomeBlock>> DOMES =
        new LinkedHashMap<>();
    public static final Map<String, DeferredHolder<Item, BlockItem>> DOME_ITEMS =
        new LinkedHashMap<>();

    static {
        for (String g : ModBlocks.PANEL_GLASS) {
            // Every "_panel" in the id is replaced; each panel id holds it once, so "glass_panel"
            // becomes "glass_arch".
            String id = g.replace("_panel", "_arch");
            // Unlike panels, pieces use forceSolidOn; the captured panel id g is passed to the
            // block so panelOf can resolve it later.
            var block = BLOCKS.register(id, key -> new GlassArchBlock(
                BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, key))
                    .strength(0.3F).sound(SoundType.GLASS).noOcclusion().forceSolidOn()
                    .isValidSpawn((s, l, p, t) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false), g));
            ARCHES.put(id, block);
            // block.get() is called only when the item factory runs, so the arch block must be
            // registered before its item is created.
            ARCH_ITEMS.put(id, ITEMS.register(id,
                key -> new BlockItem(block.get(), itemProps(key))));
        }
        // With DOMES_ON false this loops over an empty array, so nothing is registered.
        for (String g : DOMES_ON ? ModBlocks.PANEL_GLASS : new String[0]) {
            String id = g.replace("_panel", "_dome");
            var block = BLOCKS.register(id, key -> new GlassDomeBlock(
                BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, key))
                    .strength(0.3F).sound(SoundType.GLASS).noOcclusion().forceSolidOn()
                    .isValidSpawn((s, l, p, t) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false), g));
            DOMES.put(id, block);
            DOME_ITEMS.put(id, ITEMS.register(id,
                key -> new BlockItem(block.get(), itemProps(key))));
        }
    }

    /**
     * Static holder only; no instances.
     */
    private Tunnels() {}

    /** segment piece → its glass panel block, or null for non-segments. */
    public static net.minecraft.world.level.block.Block panelOf(
            net.minecraft.world.level.block.Block piece) {
        // Any block that is neither an arch nor a dome yields null, and so does the method.
        String g = piece instanceof GlassArchBlock a ? a.glass
            : piece instanceof GlassDomeBlock d ? d.glass : null;
        // g always comes from PANEL_GLASS, so GLASS_PANELS holds it; the inner get() resolves the
        // panel block and needs registration to have run.
        return g == null ? null : ModBlocks.GLASS_PANELS.get(g).get();
    }

    private static Item.Properties itemProps(Identifier id) {
        // The item's key lives in the item registry under the same id as its block.
        return new Item.Properties()
            .setId(ResourceKey.create(Registries.ITEM, id))
            .useBlockDescriptionPrefix();
    }

    /** Loads this class so its registrations run. */
    public static void init() {
        // Running any static method triggers the static block first, so every arch (and dome, if
        // enabled) is queued before these calls.
        BLOCKS.register(null);
        ITEMS.register(null);
    }
}
