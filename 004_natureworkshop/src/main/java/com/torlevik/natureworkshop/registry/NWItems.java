/*
 * Declares this mod's items on a DeferredRegister under the natureworkshop namespace. Each entry
 * is given as a registry path with a supplier that builds the item. Other code, such as NWTab,
 * reads the items through the returned handles with get().
 */
package com.torlevik.natureworkshop.registry;

import com.torlevik.natureworkshop.clippers.PlantClippersItem;
import com.torlevik.natureworkshop.traiteditor.TraitEditorItem;
import com.torlevik.natureworkshop.tree.TreeBlueprintItem;
import com.torlevik.natureworkshop.wavecaster.WaterShaperItem;
import com.torlevik.natureworkshop.zoo.MobMuterItem;
import com.torlevik.terrariums.platform.DeferredRegister;
import com.torlevik.terrariums.platform.ForgeRegistries;
import com.torlevik.terrariums.platform.RegistryObject;

import net.minecraft.class_1792;

public final class NWItems {
    private NWItems() {}

    public static final DeferredRegister<class_1792> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "natureworkshop");

    /**
     * Each tool sets method_7889(1) on its properties. Only the plain nature_workshop item keeps
     * the default properties.
     */
    public static final RegistryObject<class_1792> PLANT_CLIPPERS = ITEMS.register("plant_clippers", () ->
            new PlantClippersItem(new class_1792.class_1793().method_7889(1)));

    /**
     * The registry path is wavecaster rather than water_shaper, so lookups by id use that name and
     * not the field name.
     */
    public static final RegistryObject<class_1792> WATER_SHAPER = ITEMS.register("wavecaster", () ->
            new WaterShaperItem(new class_1792.class_1793().method_7889(1)));

    public static final RegistryObject<class_1792> TRAIT_EDITOR = ITEMS.register("trait_editor", () ->
            new TraitEditorItem(new class_1792.class_1793().method_7889(1)));

    /**
     * This is a plain item with no behaviour of its own; NWTab builds its tab icon from it.
     */
    public static final RegistryObject<class_1792> NATURE_WORKSHOP = ITEMS.register("nature_workshop", () ->
            new class_1792(new class_1792.class_1793()));

    public static final RegistryObject<class_1792> TREE_BLUEPRINT = ITEMS.register("tree_blueprint", () ->
            new TreeBlueprintItem(new class_1792.class_1793().method_7889(1)));

    public static final RegistryObject<class_1792> MOB_MUTER = ITEMS.register("mob_muter", () ->
            new MobMuterItem(new class_1792.class_1793().method_7889(1)));
}
