package com.torlevik.zoosigns;

import java.util.Optional;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3620;
import net.minecraft.class_3730;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public final class Zoo {
    private Zoo() {}

    /**
     * Static order matters. register runs each factory at once, and the item and block entity
     * below call EXHIBIT_SIGN.get().
     */
    public static final Supplier<ExhibitSignBlock> EXHIBIT_SIGN = register(class_7923.field_41175, "exhibit_sign",
            () -> new ExhibitSignBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_15996).method_9632(1.0F).method_9626(class_2498.field_11547)
                    .method_22488().method_50013()));

    // It stacks to sixteen.
    public static final Supplier<ExhibitSignItem> EXHIBIT_SIGN_ITEM = register(class_7923.field_41178, "exhibit_sign",
            () -> new ExhibitSignItem(EXHIBIT_SIGN.get(), new class_1792.class_1793().method_7889(16)));

    public static final Supplier<class_2591<ExhibitSignBlockEntity>> EXHIBIT_SIGN_ENTITY =
            register(class_7923.field_41181, "exhibit_sign",
                    () -> class_2591.class_2592.method_20528(ExhibitSignBlockEntity::new, EXHIBIT_SIGN.get()).method_11034(null));

    public static final Supplier<CameraItem> CAMERA = register(class_7923.field_41178, "camera",
            () -> new CameraItem(new class_1792.class_1793().method_7889(1)));

    public static final Supplier<PhotoItem> PHOTO = register(class_7923.field_41178, "photo",
            () -> new PhotoItem(new class_1792.class_1793().method_7889(16)));

    /** Mod id of Nature Workshop, whose creative tab can take our items. */
    private static final String WORKSHOP = "natureworkshop";
    /**
     * This must be set before TAB, whose initializer reads it.
     */
    public static final boolean IN_WORKSHOP = inWorkshop();

    private static boolean inWorkshop() {
        Optional<ModContainer> workshop = FabricLoader.getInstance().getModContainer(WORKSHOP);
        if (workshop.isEmpty()) return false;
        // Only count it when it depends on Zoo Signs.
        boolean held = workshop.get().getMetadata().getDependencies().stream().anyMatch(d ->
                d.getKind() == ModDependency.Kind.DEPENDS && d.getModId().equals("zoosigns"));
        LoggerFactory.getLogger("zoosigns").info(
                "Nature Workshop {} found: {}", workshop.get().getMetadata().getVersion().getFriendlyString(),
                held ? "the sign and camera go in its creative tab" : "Zoo Signs keeps its own tab");
        return held;
    }

    // With Nature Workshop holding our items, no tab of our own is registered.
    public static final Supplier<class_1761> TAB = IN_WORKSHOP ? null :
            register(class_7923.field_44687, "zoosigns", () -> FabricItemGroup.builder()
                .method_47321(class_2561.method_43471("creativetab.zoosigns"))
                .method_47320(() -> new class_1799(EXHIBIT_SIGN_ITEM.get()))
                .method_47317((params, output) -> {
                    output.method_45421(EXHIBIT_SIGN_ITEM.get());
                    output.method_45421(CAMERA.get());
                }).method_47324());

    // Nature Workshop's creative tab.
    private static final class_5321<class_1761> WORKSHOP_TAB =
            class_5321.method_29179(class_7924.field_44688, new class_2960(WORKSHOP, "nature_workshop"));

    /** Puts the sign and camera in Nature Workshop's tab, after the terrariums name plate when that is shown. */
    static void init() {
        // Without the workshop the event is never registered.
        if (!IN_WORKSHOP) return;
        ItemGroupEvents.modifyEntriesEvent(WORKSHOP_TAB).register(output -> {
            Optional<class_1792> plate = class_7923.field_41178.method_17966(new class_2960("terrariums", "name_plate"));
            // addAfter needs its anchor among the shown stacks. Otherwise both items go at the
            // end.
            if (plate.isPresent() && output.getDisplayStacks().stream().anyMatch(s -> s.method_31574(plate.get())))
                output.addAfter(plate.get(), EXHIBIT_SIGN_ITEM.get(), CAMERA.get());
            else {
                output.method_45421(EXHIBIT_SIGN_ITEM.get());
                output.method_45421(CAMERA.get());
            }
        });
    }

    /**
     * The entry is built and registered while Zoo initializes. The supplier only hands back that
     * one instance.
     */
    private static <T, U extends T> Supplier<U> register(class_2378<T> registry, String name, Supplier<U> factory) {
        U entry = class_2378.method_10230(registry, ZooSigns.id(name), factory.get());
        return () -> entry;
    }

    // Set while a sample mob finalizes its spawn.
    public static boolean sampling;

    /**
     * A freshly spawned mob of the type, captured as a sign would record it, or
     * {@code null} if it can't be made or isn't living.
     */
    public static @Nullable class_2487 sample(class_3218 level, class_1299<?> type, class_2338 at) {
        class_1297 made;
        try {
            // Constructing a mob can throw for some types.
            made = type.method_5883(level);
        } catch (RuntimeException broken) {
            return null; // a type that fails to construct can't be sampled
        }
        if (made instanceof class_1309 living) {
            // Centred on the block, facing rotation zero.
            made.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, 0.0f, 0.0f);
            if (made instanceof class_1308 mob) {
                // The flag is cleared in finally, even when finishing the spawn throws.
                sampling = true;
                try { mob.method_5943(level, level.method_8404(at), class_3730.field_16465, null, null); }
                catch (RuntimeException ignored) {/* kept what we could see */}
                finally { sampling = false; }
                // Drop anything spawned along with it.
                if (mob.method_5854() != null) mob.method_5854().method_31472();
                mob.method_5685().forEach(class_1297::method_31472);
            }
            // Captured before discarding, so the tag is taken from a live mob.
            class_2487 look = ExhibitSignItem.capture(living);
            made.method_31472();
            return look;
        }
        return null;
    }

    /** A copy of the stack's tag, or an empty tag when it has none. <p> */
    public static class_2487 data(class_1799 stack) {
        // A copy, so edits don't touch the stack until setData.
        return stack.method_7969() == null ? new class_2487() : stack.method_7969().method_10553();
    }

    public static void setData(class_1799 stack, class_2487 tag) {
        // An empty tag clears the stack's tag instead of storing an empty one.
        stack.method_7980(tag.method_33133() ? null : tag);
    }
}
