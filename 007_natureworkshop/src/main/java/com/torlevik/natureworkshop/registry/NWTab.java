/*
 * Registers one creative tab under the "natureworkshop" namespace. Its contents mix this mod's
 * items, items from other NatureWorkshop registries and Terrariums tools, then the tanks
 * Terrariums supplies. Every holder is read inside the displayItems lambda, which runs only when
 * the tab's contents are built. By then the deferred holders are bound, whereas reading them at
 * class load would fail.
 */
package com.torlevik.natureworkshop.registry;

import com.torlevik.natureworkshop.keeper.Keepers;
import com.torlevik.natureworkshop.perch.Perches;
import com.torlevik.natureworkshop.rock.Rocks;
import com.torlevik.natureworkshop.trowel.Trowel;
import com.torlevik.natureworkshop.zoo.Zoo;
import com.torlevik.terrariums.registry.ModCreativeTabs;
import com.torlevik.terrariums.registry.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/// NatureWorkshop's own creative tab: the mod's items, a few Terrariums tools,
/// and the tanks Terrariums lists.
///
/// @see com.torlevik.terrariums.registry.ModCreativeTabs#tanks(CreativeModeTab.Output)
public final class NWTab {

    private NWTab() {}


    /**
     * The tab id becomes natureworkshop:nature_workshop.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "natureworkshop");

    /// The tools come first and the tanks last.
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("nature_workshop", () -> CreativeModeTab.builder()
                    .title(Component.translatable("creativetab.natureworkshop"))
                    .icon(() -> new ItemStack(NWItems.NATURE_WORKSHOP.get()))
                    .displayItems((parameters, output) -> {
                        // Entries appear in the tab in exactly the order they are accepted.
                        // NatureWorkshop and Terrariums tools are interleaved rather than grouped
                        // by mod.
                        output.accept(NWItems.TRAIT_EDITOR.get());
                        output.accept(NWItems.MOB_MUTER.get());
                        output.accept(NWItems.TREE_BLUEPRINT.get());
                        output.accept(Trowel.TROWEL.get());
                        output.accept(NWItems.WATER_SHAPER.get());
                        output.accept(ModItems.CRYO_CELL.get());
                        output.accept(ModItems.MAGNIFYING_GLASS.get());
                        output.accept(NWItems.PLANT_CLIPPERS.get());
                        output.accept(ModItems.NAME_PLATE.get());
                        output.accept(Zoo.CATALOGUE.get());
                        output.accept(Keepers.WING_CLIPPERS.get());
                        output.accept(Keepers.VET_CLIPBOARD.get());
                        output.accept(Keepers.INVISIBLE_FENCE.get());
                        output.accept(Keepers.NET_GUN.get());

                        // A bare rock item. RockItem fills in its stone, size and shape when the
                        // player sneak-uses it on a block.
                        output.accept(Rocks.ROCK_ITEM.get());

                        // Placeable zoo and perch items come after the tools.
                        output.accept(Zoo.SOUNDBOARD_ITEM.get());
                        output.accept(Perches.BIRD_PERCH_ITEM.get());
                        output.accept(Perches.BAT_CREVICE_ITEM.get());

                        // Writes into the same output, so the tanks are appended after every entry
                        // above.
                        ModCreativeTabs.tanks(output);
                    })
                    .build());

}
