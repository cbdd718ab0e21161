package com.torlevik.terrariums.registry;

import com.torlevik.terrariums.tunnel.Tunnels;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Terrariums creative tab, registered only when the Nature Workshop mod is absent (the
 * workshop's tab then lists the same tools and, through {@link #tanks}, the same tanks).
 */
public class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "terrariums");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("terrariums", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.terrariums"))
                    .icon(() -> new ItemStack(ModBlocks.TERRARIUM.get()))
                    .displayItems((parameters, output) -> {
                        output.accept(ModItems.CRYO_CELL.get());
                        output.accept(ModItems.CRITTER_NET.get());
                        output.accept(ModItems.MAGNIFYING_GLASS.get());
                        output.accept(ModItems.NAME_PLATE.get());
                        // The tanks come from the shared helper, so this tab and the workshop's
                        // tab list the same set in the same order.
                        tanks(output);
                    })
                    .build());

    /** The tanks, the tank light, the glass panels and the arches, in registration order. */
    public static void tanks(CreativeModeTab.Output output) {
        // Block items come first, in BLOCK_ITEMS insertion order, then arches, then domes; that
        // order sets their order in the tab.
        ModItems.BLOCK_ITEMS.values().forEach(item -> output.accept(item.get()));
        Tunnels.ARCH_ITEMS.values().forEach(item -> output.accept(item.get()));
        Tunnels.DOME_ITEMS.values().forEach(item -> output.accept(item.get()));
    }
}
