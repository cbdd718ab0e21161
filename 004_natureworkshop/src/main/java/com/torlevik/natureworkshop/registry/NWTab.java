/*
 * Registers one creative tab with the natureworkshop register, with a translated title and an icon
 * built from the nature_workshop item. Its entry list mixes this mod's items with items from the
 * terrariums registries. The entries lambda reads the RegistryObject handles only when the builder
 * invokes it, not when this class loads, so each listed item has to be resolvable at that point.
 */
package com.torlevik.natureworkshop.registry;

import com.torlevik.natureworkshop.keeper.Keepers;
import com.torlevik.natureworkshop.perch.Perches;
import com.torlevik.natureworkshop.rock.Rocks;
import com.torlevik.natureworkshop.trowel.Trowel;
import com.torlevik.natureworkshop.zoo.Zoo;
import com.torlevik.terrariums.platform.DeferredRegister;
import com.torlevik.terrariums.platform.RegistryObject;
import com.torlevik.terrariums.registry.ModCreativeTabs;
import com.torlevik.terrariums.registry.ModItems;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_7924;

public final class NWTab {
    private NWTab() {}

    public static final DeferredRegister<class_1761> TABS =
            DeferredRegister.create(class_7924.field_44688, "natureworkshop");

    /**
     * The icon supplier builds a new one-item stack each time it is called.
     */
    public static final RegistryObject<class_1761> MAIN = TABS.register("nature_workshop", () ->
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("creativetab.natureworkshop"))
                    .method_47320(() -> new class_1799(NWItems.NATURE_WORKSHOP.get()))
                    .method_47317((params, output) -> {
                        // Entries appear in the tab in the same order as these calls, so
                        // reordering the calls reorders the tab.
                        output.method_45421(NWItems.TRAIT_EDITOR.get());
                        output.method_45421(NWItems.MOB_MUTER.get());
                        output.method_45421(NWItems.TREE_BLUEPRINT.get());
                        output.method_45421(Trowel.TROWEL.get());
                        output.method_45421(NWItems.WATER_SHAPER.get());
                        output.method_45421(ModItems.CRYO_CELL.get());
                        output.method_45421(ModItems.MAGNIFYING_GLASS.get());
                        output.method_45421(NWItems.PLANT_CLIPPERS.get());
                        output.method_45421(ModItems.NAME_PLATE.get());
                        output.method_45421(Zoo.CATALOGUE.get());
                        output.method_45421(Keepers.WING_CLIPPERS.get());
                        output.method_45421(Keepers.VET_CLIPBOARD.get());
                        output.method_45421(Keepers.INVISIBLE_FENCE.get());
                        output.method_45421(Keepers.NET_GUN.get());
                        output.method_45421(Rocks.ROCK_ITEM.get());
                        output.method_45421(Zoo.SOUNDBOARD_ITEM.get());
                        output.method_45421(Perches.BIRD_PERCH_ITEM.get());
                        output.method_45421(Perches.BAT_CREVICE_ITEM.get());
                        // ModCreativeTabs.tanks receives the same output last, so anything it adds
                        // comes after the items above.
                        ModCreativeTabs.tanks(output);
                    })
                    .method_47324());
}
