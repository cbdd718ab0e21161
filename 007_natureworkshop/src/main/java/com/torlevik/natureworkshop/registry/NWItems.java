/*
 * Registers NatureWorkshop's six items in one deferred register under the "natureworkshop"
 * namespace, and maps one older id onto the tree blueprint. Each entry gives a factory that
 * receives the item's full id and stamps it into the item's properties before building the item.
 * The fields and the static alias block run in the order they are written.
 */
package com.torlevik.natureworkshop.registry;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.clippers.PlantClippersItem;
import com.torlevik.natureworkshop.traiteditor.TraitEditorItem;
import com.torlevik.natureworkshop.tree.TreeBlueprintItem;
import com.torlevik.natureworkshop.wavecaster.WaterShaperItem;
import com.torlevik.natureworkshop.zoo.MobMuterItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/// NatureWorkshop's own items.
public final class NWItems {

    private NWItems() {}


    /**
     * Declared before every field that registers into it, because static fields initialise in
     * textual order. Moved lower, it would still be null when the register calls run.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("natureworkshop");

    /**
     * The key here is the full id, e.g. natureworkshop:trait_editor. It is wrapped as an item
     * ResourceKey so the built item knows its own id. Like the other tools, it stacks to one.
     */
    public static final DeferredItem<Item> TRAIT_EDITOR = ITEMS.register("trait_editor",
            key -> new TraitEditorItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key))
                    .stacksTo(1)));

    /**
     * A plain item with the default stack size and no behaviour of its own; NWTab uses it as the
     * tab icon.
     */
    public static final DeferredItem<Item> NATURE_WORKSHOP = ITEMS.register("nature_workshop",
            key -> new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key))));

    public static final DeferredItem<Item> TREE_BLUEPRINT = ITEMS.register("tree_blueprint",
            key -> new TreeBlueprintItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key))
                    .stacksTo(1)));

    static {
        // The blueprint used to be registered as "terrariums:tree_previewer"; the
        // alias maps that old id onto this item.
        ITEMS.addAlias(Identifier.fromNamespaceAndPath("terrariums", "tree_previewer"),
                NatureWorkshop.id("tree_blueprint"));
    }

    public static final DeferredItem<Item> MOB_MUTER = ITEMS.register("mob_muter",
            key -> new MobMuterItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key))
                    .stacksTo(1)));

    public static final DeferredItem<Item> PLANT_CLIPPERS = ITEMS.register("plant_clippers",
            key -> new PlantClippersItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key))
                    .stacksTo(1)));

    /**
     * The field name and the registered id differ. Lookups by id must use "wavecaster", not
     * "water_shaper".
     */
    public static final DeferredItem<Item> WATER_SHAPER = ITEMS.register("wavecaster",
            key -> new WaterShaperItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key))
                    .stacksTo(1)));

}
