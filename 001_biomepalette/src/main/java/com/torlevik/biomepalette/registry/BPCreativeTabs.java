/*
 * Decides where the mod's tools appear in the creative inventory. When the class loads, it checks
 * once whether Nature Workshop is loaded and lists biomepalette among its dependencies.
 * IN_WORKSHOP then chooses between registering the mod's own tab and adding the three items to
 * Nature Workshop's tab during the tab-contents event. The listener is added either way but only
 * acts in the second case.
 */
package com.torlevik.biomepalette.registry;

import com.torlevik.biomepalette.BiomePalette;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforgespi.language.IModInfo;

public final class BPCreativeTabs {
    /** Nature Workshop's mod id. */
    private static final String WORKSHOP = "natureworkshop";

    /**
     * True when Nature Workshop is loaded and declares a dependency on
     * biomepalette; then our tools go into its tab instead of our own.
     */
    public static final boolean IN_WORKSHOP = inWorkshop();

    private static boolean inWorkshop() {
        // If Nature Workshop is missing, this returns false without logging; once the mod is
        // found, the outcome is logged either way.
        Optional<? extends ModContainer> workshop = ModList.get().getModContainerById(WORKSHOP);
        if (workshop.isEmpty()) return false;
        IModInfo info = workshop.get().getModInfo();
        // Any dependency entry naming biomepalette counts, whatever its version range or type.
        boolean held = info.getDependencies().stream()
                .anyMatch(d -> d.getModId().equals("biomepalette"));
        BiomePalette.LOGGER.info("Nature Workshop {} found: {}", info.getVersion(),
                held ? "Biome Palette's tools go in its creative tab" : "Biome Palette keeps its own tab");
        return held;
    }

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "biomepalette");

    /**
     * Lists the table, brush and bucket in that order; when IN_WORKSHOP is true, TABS is never
     * attached to the bus, so this tab is not registered.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.biomepalette"))
                    .icon(() -> new ItemStack(BPBlocks.TINTING_TABLE.get()))
                    .displayItems((params, output) -> {
                        output.accept(BPBlocks.TINTING_TABLE.get());
                        output.accept(BPItems.BIOME_BRUSH.get());
                        output.accept(BPItems.BIOME_BUCKET.get());
                    })
                    .build());

    private static final ResourceKey<CreativeModeTab> WORKSHOP_TAB =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                    Identifier.fromNamespaceAndPath(WORKSHOP, "nature_workshop"));

    private BPCreativeTabs() {}

    public static void register(IEventBus modEventBus) {
        // Our own tab is only needed when Nature Workshop's tab does not take the tools.
        if (!IN_WORKSHOP) TABS.register(modEventBus);
        modEventBus.addListener(BPCreativeTabs::tabs);
    }

    /**
     * Adds the tools to Nature Workshop's tab: right after its bat crevice when
     * that entry is present, otherwise at the end.
     */
    private static void tabs(BuildCreativeModeTabContentsEvent event) {
        // The event fires for every tab, so this check keeps only Nature Workshop's tab and does
        // nothing when the mod's own tab is in use.
        if (!IN_WORKSHOP || !event.getTabKey().equals(WORKSHOP_TAB)) return;
        var brush = new ItemStack(BPItems.BIOME_BRUSH.get());
        var bucket = new ItemStack(BPItems.BIOME_BUCKET.get());
        var table = new ItemStack(BPBlocks.TINTING_TABLE.get());
        Optional<Item> crevice = BuiltInRegistries.ITEM.getOptional(
                Identifier.fromNamespaceAndPath(WORKSHOP, "bat_crevice"));
        // The crevice serves as an anchor only if it is registered and already in the tab's parent
        // entries, since insertAfter places items relative to an existing entry.
        if (crevice.isPresent() && event.getParentEntries().contains(new ItemStack(crevice.get()))) {
            var vis = CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;
            // Each insert anchors on the stack added just before it, giving the order crevice,
            // brush, bucket, table; unlike the mod's own tab, the table comes last here.
            event.insertAfter(new ItemStack(crevice.get()), brush, vis);
            event.insertAfter(brush, bucket, vis);
            event.insertAfter(bucket, table, vis);
        } else {
            event.accept(brush);
            event.accept(bucket);
            event.accept(table);
        }
    }
}
