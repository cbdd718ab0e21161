/*
 * Zoo registers the exhibit sign block, its item and block entity type, the camera and photo
 * items, and possibly a creative tab, all while the class initialises. Each object is built and
 * registered at once through register, which hands back a supplier of that one instance. Field
 * order matters: the sign item and block entity type call EXHIBIT_SIGN.get(), so the block must be
 * registered above them. IN_WORKSHOP decides whether Zoo Signs gets its own tab or whether init
 * places the items in Nature Workshop's tab. sample makes a throwaway mob and returns its captured
 * tag for signs.
 */
package com.torlevik.zoosigns;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public final class Zoo {

    private Zoo() {}

    public static final Supplier<ExhibitSignBlock> EXHIBIT_SIGN = register(BuiltInRegistries.BLOCK,
            "exhibit_sign",
            key -> new ExhibitSignBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(1f)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .ignitedByLava()
                    .setId(ResourceKey.create(Registries.BLOCK, key))));

    /**
     * The block's supplier is already filled by the field above, so EXHIBIT_SIGN.get() returns the
     * registered block here.
     */
    public static final Supplier<ExhibitSignItem> EXHIBIT_SIGN_ITEM = register(BuiltInRegistries.ITEM,
            "exhibit_sign",
            key -> new ExhibitSignItem(EXHIBIT_SIGN.get(), item(key).stacksTo(16).useBlockDescriptionPrefix()));

    /**
     * The block entity type is valid only on the exhibit sign block.
     */
    public static final Supplier<BlockEntityType<ExhibitSignBlockEntity>> EXHIBIT_SIGN_ENTITY = register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "exhibit_sign",
            key -> new BlockEntityType<>(ExhibitSignBlockEntity::new, Set.of(EXHIBIT_SIGN.get())));

    /** The camera item. */
    public static final Supplier<CameraItem> CAMERA = register(BuiltInRegistries.ITEM,
            "camera", key -> new CameraItem(item(key).stacksTo(1)));

    /** A printed photograph, stacking to 16. */
    public static final Supplier<PhotoItem> PHOTO = register(BuiltInRegistries.ITEM,
            "photo", key -> new PhotoItem(item(key).stacksTo(16)));

    /**
     * This mod id serves both for the loader lookup and as the namespace of the workshop tab's
     * key.
     */
    private static final String WORKSHOP = "natureworkshop";

    /** Whether Nature Workshop is loaded and requires this mod. */
    public static final boolean IN_WORKSHOP = inWorkshop();

    /** Checks whether the workshop declares a required dependency on this mod. */
    private static boolean inWorkshop() {
        Optional<ModContainer> workshop = FabricLoader.getInstance().getModContainer(WORKSHOP);
        // If the workshop is absent, Zoo Signs keeps its own tab.
        if (workshop.isEmpty()) return false;
        // Only a required (DEPENDS) dependency on "zoosigns" counts, so an optional or suggested
        // link leaves the items in their own tab.
        boolean held = workshop.get().getMetadata().getDependencies().stream()
                .anyMatch(d -> d.getKind() == ModDependency.Kind.DEPENDS
                        && d.getModId().equals("zoosigns"));
        // The log line is written only when the workshop is present, whichever tab is chosen.
        LoggerFactory.getLogger("zoosigns").info("Nature Workshop {} found: {}",
                workshop.get().getMetadata().getVersion().getFriendlyString(),
                held ? "the sign and camera go in its creative tab" : "Zoo Signs keeps its own tab");
        return held;
    }

    /** Standalone gets its own tab; with the workshop the items go in its tab instead. */
    public static final Supplier<CreativeModeTab> TAB = IN_WORKSHOP ? null : register(
            BuiltInRegistries.CREATIVE_MODE_TAB,
            "zoosigns",
            key -> FabricCreativeModeTab.builder()
                    .title(Component.translatable("creativetab.zoosigns"))
                    .icon(() -> new ItemStack(EXHIBIT_SIGN_ITEM.get()))
                    .displayItems((params, output) -> {
                        // Only the sign and the camera go in this tab, and the sign also serves as
                        // its icon.
                        output.accept(EXHIBIT_SIGN_ITEM.get());
                        output.accept(CAMERA.get());
                    })
                    .build());

    /**
     * Items need their registry key set in their properties before they are constructed, so each
     * item's properties carry the key made from its id.
     */
    private static Item.Properties item(Identifier key) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key));
    }

    /**
     * The object is made and registered at once, and the supplier returns that instance, so get()
     * never triggers a later registration.
     */
    private static <T, U extends T> Supplier<U> register(Registry<T> registry, String name, Function<Identifier, U> make) {
        // The same id goes to the factory and to the registry, so a key the object sets on itself
        // matches its registry entry.
        U made = Registry.register(registry, ZooSigns.id(name), make.apply(ZooSigns.id(name)));
        return () -> made;
    }

    private static final ResourceKey<CreativeModeTab> WORKSHOP_TAB = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, Identifier.fromNamespaceAndPath(WORKSHOP, "nature_workshop"));

    /** True while a sample mob is being finalized. */
    public static boolean sampling;

    static void init() {
        // Standalone play needs no hook, since TAB already lists the items.
        if (!IN_WORKSHOP) return;
        // In the workshop's tab, the items go right after the name plate when it is there.
        CreativeModeTabEvents.modifyOutputEvent(WORKSHOP_TAB).register(output -> {
            // The name plate comes from another mod, so it may be missing from the registry
            // entirely.
            Optional<Item> plate = BuiltInRegistries.ITEM.getOptional(
                    Identifier.fromNamespaceAndPath("terrariums", "name_plate"));
            // The items go after the plate only when it is registered and also shown in this tab;
            // otherwise they are appended at the end.
            if (plate.isPresent() && output.getDisplayStacks().stream().anyMatch(s -> s.is(plate.get())))
                output.insertAfter(plate.get(), new ItemLike[] { EXHIBIT_SIGN_ITEM.get(), CAMERA.get() });
            else {
                output.accept(EXHIBIT_SIGN_ITEM.get());
                output.accept(CAMERA.get());
            }
        });
    }

    /** A freshly rolled mob's tag, or null when this type cannot be made here. */
    public static @Nullable CompoundTag sample(ServerLevel level, EntityType<?> type, BlockPos at) {
        Entity made;
        try {
            // A failed creation is treated like an unmakeable type and gives null.
            made = LegacyTags.create(type, level, EntitySpawnReason.SPAWN_ITEM_USE);
        } catch (RuntimeException broken) {
            return null;
        }
        // Only living entities can be captured, so anything else yields null.
        if (!(made instanceof LivingEntity living)) return null;
        // The mob is placed at the block's centre, so a sign at (10, 64, -3) puts it at (10.5, 64,
        // -2.5).
        made.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        if (made instanceof Mob mob) {
            // The flag is cleared in finally, so it does not stay set when finalizeSpawn throws.
            sampling = true;
            try {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.SPAWN_ITEM_USE, null);
            } catch (RuntimeException broken) {
                // A failed finalize still leaves the mob usable as it is.
            } finally {
                sampling = false;
            }
            // A vehicle or passengers left by finalizing are discarded, so only the sampled mob
            // itself is captured.
            if (mob.getVehicle() != null) mob.getVehicle().discard();
            mob.getPassengers().forEach(Entity::discard);
        }
        // The look is captured before the entity is discarded.
        CompoundTag look = ExhibitSignItem.capture(living);
        made.discard();
        return look;
    }

    /** Item custom data as a tag copy. */
    public static CompoundTag data(ItemStack stack) {
        // A stack without custom data yields an empty tag, and the copy means edits to the result
        // leave the stack unchanged.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static void setData(ItemStack stack, CompoundTag tag) {
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }
}
