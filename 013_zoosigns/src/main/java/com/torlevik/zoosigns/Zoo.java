package com.torlevik.zoosigns;

import com.torlevik.terrariums.block.entity.LegacyTags;
import java.util.Optional;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * The mod itself: its registrations, creative tab placement, and helpers for
 * sampling mobs and reading item data.
 */
public final class Zoo {

    private Zoo() {
    }

    // ---- blocks & items -----------------------------------------------------

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "zoosigns");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "zoosigns");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "zoosigns");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "zoosigns");

    /**
     * The properties carry the block's registry key, built from the name it registers under.
     * noOcclusion keeps the sign from hiding the faces of the blocks next to it.
     */
    public static final DeferredHolder<Block, ExhibitSignBlock> EXHIBIT_SIGN =
            BLOCKS.register("exhibit_sign", key -> new ExhibitSignBlock(BlockBehaviour.Properties
                    .of().mapColor(MapColor.WOOD).strength(1.0F).sound(SoundType.WOOD)
                    .noOcclusion().ignitedByLava().setId(ResourceKey.create(Registries.BLOCK, key))));

    /**
     * EXHIBIT_SIGN.get() runs inside the supplier, at item registration, after blocks are
     * registered. useBlockDescriptionPrefix names the item with the block's translation key.
     */
    public static final DeferredHolder<Item, ExhibitSignItem> EXHIBIT_SIGN_ITEM =
            ITEMS.register("exhibit_sign", key -> new ExhibitSignItem(
                    EXHIBIT_SIGN.get(), item(key).stacksTo(16).useBlockDescriptionPrefix()));

    /**
     * This block entity type is valid only on EXHIBIT_SIGN.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<ExhibitSignBlockEntity>> EXHIBIT_SIGN_ENTITY =
            BLOCK_ENTITIES.register("exhibit_sign", () -> new BlockEntityType<>(
                    ExhibitSignBlockEntity::new, EXHIBIT_SIGN.get()));

    public static final DeferredHolder<Item, CameraItem> CAMERA =
            ITEMS.register("camera", key -> new CameraItem(item(key).stacksTo(1)));

    public static final DeferredHolder<Item, PhotoItem> PHOTO =
            ITEMS.register("photo", key -> new PhotoItem(item(key).stacksTo(16)));

    private static Item.Properties item(Identifier key) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key));
    }

    /**
     * The mod's own creative tab with the sign and the camera; registered only
     * when Nature Workshop doesn't take these items into its tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("zoosigns", () -> CreativeModeTab.builder()
                    .title(Component.translatable("creativetab.zoosigns"))
                    .icon(() -> new ItemStack(EXHIBIT_SIGN_ITEM.get()))
                    .displayItems((params, output) -> {
                        output.accept(EXHIBIT_SIGN_ITEM.get());
                        output.accept(CAMERA.get());
                    }).build());

    // ---- world detection ----------------------------------------------------

    /** Nature Workshop's mod id. */
    private static final String WORKSHOP = "natureworkshop";

    /**
     * True when Nature Workshop is installed <em>and</em> lists Zoo Signs as a
     * dependency; the sign and the camera then go to Nature Workshop's tab.
     * Resolved once at startup.
     */
    public static final boolean IN_WORKSHOP = inWorkshop();

    /**
     * Runs once, when this class initialises, and logs its choice only when Nature Workshop is
     * present. Any dependency entry naming zoosigns counts, whatever its type.
     */
    private static boolean inWorkshop() {
        var workshop = ModList.get().getModContainerById(WORKSHOP);
        if (workshop.isEmpty()) return false;
        var info = workshop.get().getModInfo();
        boolean held = info.getDependencies().stream()
                .anyMatch(d -> d.getModId().equals("zoosigns"));
        LoggerFactory.getLogger("zoosigns").info(
                "Nature Workshop {} found: {}", info.getVersion(),
                held ? "the sign and camera go in its creative tab"
                        : "Zoo Signs keeps its own tab");
        return held;
    }

    /** Nature Workshop's creative tab — where the sign and camera slide in. */
    private static final ResourceKey<CreativeModeTab> WORKSHOP_TAB =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                    Identifier.fromNamespaceAndPath(WORKSHOP, "nature_workshop"));

    // ---- entry points -------------------------------------------------------

    public static void init(IEventBus bus) {
        // Older ids were terrariums:*; alias the blocks, items and block
        // entities so old saves still load them.
        for (String name : new String[]{"exhibit_sign"}) {
            // Only the sign has a block and a block entity; the camera and the photo are
            // item-only.
            BLOCKS.addAlias(old(name), ZooSigns.id(name));
            BLOCK_ENTITIES.addAlias(old(name), ZooSigns.id(name));
        }
        for (String name : new String[]{"exhibit_sign", "camera", "photo"}) {
            ITEMS.addAlias(old(name), ZooSigns.id(name));
        }
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        // When TABS is skipped, TAB stays unbound and must not be read.
        if (!IN_WORKSHOP) TABS.register(bus); // under Nature Workshop its tab holds the items
        // The listener is always added; tabs() itself returns at once unless IN_WORKSHOP.
        bus.addListener(Zoo::tabs);
    }

    /** An old terrariums id, for alias registration. */
    private static Identifier old(String name) {
        return Identifier.fromNamespaceAndPath("terrariums", name);
    }

    /**
     * Under Nature Workshop, add the sign and the camera to its creative tab,
     * right after the name plate when that is present, else at the end.
     */
    private static void tabs(BuildCreativeModeTabContentsEvent event) {
        if (!IN_WORKSHOP || !event.getTabKey().equals(WORKSHOP_TAB)) return;
        var sign = new ItemStack(EXHIBIT_SIGN_ITEM.get());
        var camera = new ItemStack(CAMERA.get());
        // The name plate is looked up under the old terrariums namespace; when it is not
        // registered, this is empty and the items go at the end.
        Optional<Item> plate = BuiltInRegistries.ITEM
                .getOptional(old("name_plate"));
        if (plate.isPresent() && event.getParentEntries().contains(new ItemStack(plate.get()))) {
            event.insertAfter(new ItemStack(plate.get()), sign,
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            // Inserting after the sign, not the plate, gives the order plate, sign, camera.
            event.insertAfter(sign, camera,
                    CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        } else {
            event.accept(sign);
            event.accept(camera);
        }
    }

    // ---- the sign's rendered picture of a mob ------------------------------

    /**
     * Set while a mob is being sampled: entities joining the server world are
     * cancelled meanwhile, so nothing the sample spawns enters the world.
     */
    static boolean sampling;

    // ---- public helpers for integrations ------------------------------------

    /**
     * Conjure a mob, finish its spawn setup, and read the data a sign draws it
     * from. The mob is never added to the world. Returns null where the type
     * can't yield a living mob.
     */
    @Nullable
    public static CompoundTag sample(ServerLevel level, EntityType<?> type, BlockPos at) {
        Entity made;
        try {
            // Creation can throw for some types; that counts as no sample.
            made = LegacyTags.create(type, level,
                    EntitySpawnReason.SPAWN_ITEM_USE);
        } catch (RuntimeException broken) {
            return null; // a type that fails to create gives no sample
        }
        // Only living entities can be captured.
        if (!(made instanceof LivingEntity living)) return null;
        // Centres the mob on the block: at (10, 64, -3) it stands at (10.5, 64, -2.5).
        made.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        if (made instanceof Mob mob) {
            // finalizeSpawn picks variants and equipment; anything it tries to
            // add to the world is cancelled while sampling is set.
            sampling = true;
            try {
                EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(at),
                        EntitySpawnReason.SPAWN_ITEM_USE, null);
            } catch (RuntimeException ignored) {
                // a failing spawn hook leaves the mob as created
            } finally {
                // Cleared in finally so a throwing hook cannot leave every later server-side join
                // cancelled.
                sampling = false;
            }
            // Riders and mounts made by finalizeSpawn were kept out of the world but are still
            // attached, so they are discarded with the mob.
            if (mob.getVehicle() != null) mob.getVehicle().discard();
            mob.getPassengers().forEach(Entity::discard);
        }
        // Captured before discard, while the mob still carries what finalizeSpawn gave it.
        CompoundTag look = ExhibitSignItem.capture(living);
        made.discard();
        return look;
    }

    // ---- item data helpers --------------------------------------------------

    /** The item's custom data, as a copy (empty if unset). */
    public static CompoundTag data(ItemStack stack) {
        // A copy, so changing the returned tag leaves the stack unchanged until setData is called.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** Replace the item's custom data. */
    public static void setData(ItemStack stack, CompoundTag tag) {
        // An empty tag removes the custom data component rather than storing an empty one.
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }
}
