/*
 * Registers every item with one DeferredRegister. The static block runs before the tool fields
 * because Java runs static initializers in textual order, so block items enter ITEMS first, in a
 * fixed order. Each call to blockItem also records the block item's holder in BLOCK_ITEMS. The
 * creative tab reads that map back in insertion order.
 */
package com.torlevik.terrariums.registry;

import com.torlevik.terrariums.cryo.CryoCellItem;
import com.torlevik.terrariums.item.CritterNetItem;
import com.torlevik.terrariums.item.MagnifyingGlassItem;
import com.torlevik.terrariums.item.NamePlateItem;
import com.torlevik.terrariums.item.TankItem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every Terrariums item: an item for each placeable block (tanks carry their region, so they
 * are {@link TankItem}s) and the keeper's tools.
 */
public class ModItems {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "terrariums");

    /** Block items by block id, in registration order. */
    public static final Map<String, DeferredHolder<Item, ? extends Item>> BLOCK_ITEMS = new LinkedHashMap<>();

    static {
        // Glass panels pass false, so they become plain BlockItems. They are added first, so they
        // lead BLOCK_ITEMS.
        ModBlocks.GLASS_PANELS.forEach((id, block) -> blockItem(id, block, false));
        blockItem("terrarium", ModBlocks.TERRARIUM, true);
        blockItem("aquarium", ModBlocks.AQUARIUM, true);
        // Shaped blocks use their holder's registry path as the item id, so each item shares its
        // block's name.
        ModBlocks.TERRARIUM_SHAPES.values().forEach(b -> blockItem(b.getId().getPath(), b, true));
        ModBlocks.AQUARIUM_SHAPES.values().forEach(b -> blockItem(b.getId().getPath(), b, true));
        ModBlocks.FORMS.forEach((id, block) -> blockItem(id, block, true));
        blockItem("nano_terrarium", ModBlocks.NANO_TERRARIUM, true);
        blockItem("nano_aquarium", ModBlocks.NANO_AQUARIUM, true);
        blockItem("tank_light", ModBlocks.TANK_LIGHT, false);
    }

    public static final DeferredHolder<Item, CryoCellItem> CRYO_CELL = ITEMS.register("cryo_cell",
            key -> new CryoCellItem(props(key).stacksTo(1)));
    public static final DeferredHolder<Item, CritterNetItem> CRITTER_NET = ITEMS.register("critter_net",
            key -> new CritterNetItem(props(key).stacksTo(1)));
    public static final DeferredHolder<Item, MagnifyingGlassItem> MAGNIFYING_GLASS = ITEMS.register("magnifying_glass",
            key -> new MagnifyingGlassItem(props(key).stacksTo(1)));
    public static final DeferredHolder<Item, NamePlateItem> NAME_PLATE = ITEMS.register("name_plate",
            key -> new NamePlateItem(props(key)));

    /**
     * The tank flag chooses TankItem or BlockItem. A repeated id would replace the earlier map
     * entry while still registering twice.
     */
    private static void blockItem(String id, DeferredBlock<Block> block, boolean tank) {
        BLOCK_ITEMS.put(id, ITEMS.register(id, key -> {
            Item.Properties p = props(key).useBlockDescriptionPrefix();
            // block.get() is called inside the factory, so it runs at registration time, not
            // during this static initialization.
            return tank ? new TankItem(block.get(), p) : new BlockItem(block.get(), p);
        }));
    }

    /**
     * Each item's properties carry its own registry key, built from the id the register passes in.
     */
    private static Item.Properties props(Identifier key) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key));
    }
}
