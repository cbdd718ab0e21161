package com.torlevik.biomepalette.registry;

import com.torlevik.biomepalette.BiomePalette;

import java.util.Optional;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * The mod's creative tab.
 *
 * <p>If a mod with id {@code natureworkshop} is loaded <em>and declares a dependency on us</em>, we
 * register no tab of our own and only append our pieces (the Biome Brush, Biome Bucket, Tinting
 * Table) into its tab, right after the Bat Crevice (falling back to appending at the end if that
 * item is absent from the tab).
 */
public final class BPCreativeTabs {

    private static final String WORKSHOP = "natureworkshop";

    /** Set if a Nature Workshop that <em>depends on Biome Palette</em> is installed. */
    public static final boolean IN_WORKSHOP = inWorkshop();

    /**
     * Runs once during class initialization, so the answer is fixed for the session.
     */
    private static boolean inWorkshop() {
        Optional<ModContainer> workshop = FabricLoader.getInstance().getModContainer(WORKSHOP);
        if (workshop.isEmpty()) {
            return false;
        }
        // Only a DEPENDS entry naming biomepalette counts. Any other kind of dependency leaves our
        // own tab in place.
        boolean held = workshop.get().getMetadata().getDependencies().stream()
            .anyMatch(d -> d.getKind() == ModDependency.Kind.DEPENDS
                && d.getModId().equals("biomepalette"));
        BiomePalette.LOGGER.info("Nature Workshop {} found: {}",
            workshop.get().getMetadata().getVersion().getFriendlyString(),
            held ? "Biome Palette's tools go in its creative tab" : "Biome Palette keeps its own tab");
        return held;
    }

    public static final BPRegistry<class_1761> TABS =
        BPRegistry.create(class_7924.field_44688, "biomepalette");

    /**
     * Stays null when IN_WORKSHOP is set, because no tab of our own is registered then.
     */
    public static Supplier<class_1761> MAIN;

    /** Nature Workshop's tab, located by id. */
    private static final class_5321<class_1761> WORKSHOP_TAB =
        class_5321.method_29179(class_7924.field_44688,
            new class_2960("natureworkshop", "nature_workshop"));

    private BPCreativeTabs() {
    }

    public static void register() {
        // Exactly one path runs: either our own tab, or our entries inside the workshop tab.
        if (!IN_WORKSHOP) {
            MAIN = TABS.register("main",
                () -> FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("itemGroup.biomepalette"))
                    .method_47320(() -> new class_1799(BPBlocks.TINTING_TABLE.get()))
                    .method_47317((params, output) -> {
                        output.method_45421(BPBlocks.TINTING_TABLE.get());
                        output.method_45421(BPItems.BIOME_BRUSH.get());
                        output.method_45421(BPItems.BIOME_BUCKET.get());
                    })
                    .method_47324());
            return;
        }

        // Nature Workshop's tab takes our items instead.
        ItemGroupEvents.modifyEntriesEvent(WORKSHOP_TAB).register(output -> {
            class_1792 brush = BPItems.BIOME_BRUSH.get();
            class_1792 bucket = BPItems.BIOME_BUCKET.get();
            class_1792 table = BPItems.TINTING_TABLE.get();
            // Looked up by id each time the entries are built. An unregistered id gives an empty
            // Optional.
            Optional<class_1792> crevice = class_7923.field_41178.method_17966(
                new class_2960("natureworkshop", "bat_crevice"));
            // The crevice must be registered and already shown in the tab. Otherwise the three
            // items go at the end, in the same order.
            if (crevice.isPresent() && output.getDisplayStacks().stream()
                    .anyMatch(s -> s.method_31574(crevice.get()))) {
                // Inserted as brush, bucket, table, directly after the crevice.
                output.addAfter(crevice.get(), brush, bucket, table);
            } else {
                output.method_45421(brush);
                output.method_45421(bucket);
                output.method_45421(table);
            }
        });
    }
}
