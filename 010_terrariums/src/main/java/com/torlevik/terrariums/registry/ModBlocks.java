/*
 * Registers every block of the "terrariums" namespace through one deferred block register and
 * fills lookup maps from those registrations. Field initializers and static blocks run top to
 * bottom, so glass panels come first, then the plain tanks, one shaped tank per TankShape, the
 * non-nano TankForm blocks, habitat glass, the nano tanks and the tank light. Each factory
 * receives the block's identifier, which withId or glassProps turns into a block resource key on
 * fresh properties. Maps are LinkedHashMaps, so iterating them follows registration order.
 */
package com.torlevik.terrariums.registry;

import com.torlevik.terrariums.TankShape;
import com.torlevik.terrariums.block.AquariumBlock;
import com.torlevik.terrariums.block.FormTankBlock;
import com.torlevik.terrariums.block.GlassPanelBlock;
import com.torlevik.terrariums.block.NanoTankBlock;
import com.torlevik.terrariums.block.ShapedTankBlock;
import com.torlevik.terrariums.block.TankLightBlock;
import com.torlevik.terrariums.block.TerrariumBlock;
import com.torlevik.terrariums.habitat.TankForm;
import com.torlevik.terrariums.platform.DeferredBlock;
import com.torlevik.terrariums.platform.DeferredRegister;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Block registry: glass panels, the plain and shaped tanks, tank forms,
 * habitat glass, the nano tanks and the tank light.
 */
public class ModBlocks {

    /**
     * Must stay above every other static member, since each later initializer registers through it
     * and would otherwise see null.
     */
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("terrariums");

    /** Glass panel block ids, in registration order. */
    public static final String[] PANEL_GLASS = {
        "glass_panel", "tinted_glass_panel", "frosted_glass_panel", "smoked_glass_panel",
        "reeded_glass_panel", "leaded_glass_panel", "seeded_glass_panel", "rippled_glass_panel",
        "amber_glass_panel" };

    /** Glass panel blocks by panel id. */
    public static final Map<String, DeferredBlock<Block>> GLASS_PANELS = new LinkedHashMap<>();
    static {
        for (String p : PANEL_GLASS) {
            // Each panel id serves as both registry name and map key; panels break fast at 0.3 and
            // never allow spawns, conduct redstone, block view or suffocate.
            GLASS_PANELS.put(p, BLOCKS.register(p, key ->
                new GlassPanelBlock(withId(key, BlockBehaviour.Properties.of()).strength(0.3F)
                    .sound(SoundType.GLASS).noOcclusion()
                    .isValidSpawn((s, l, pos, t) -> false)
                    .isRedstoneConductor((s, l, pos) -> false)
                    .isViewBlocking((s, l, pos) -> false)
                    .isSuffocating((s, l, pos) -> false))));
        }
    }

    /** true for every panel except plain glass. */
    public static boolean panelSeeThrough(String glass) {
        // Only the exact string "glass_panel" gives false; null gives true, because equals on the
        // literal returns false. For example, "tinted_glass_panel" gives true.
        return !"glass_panel".equals(glass);
    }

    /** The plain terrarium and aquarium tanks. */
    public static final DeferredBlock<Block> TERRARIUM =
        BLOCKS.register("terrarium", key -> new TerrariumBlock(glassProps(key), false));
    public static final DeferredBlock<Block> AQUARIUM =
        BLOCKS.register("aquarium", key -> new AquariumBlock(glassProps(key)));

    /** Shaped tanks by shape id; aquarium variants only for shapes that have one. */
    public static final Map<String, DeferredBlock<Block>> TERRARIUM_SHAPES = new LinkedHashMap<>();
    /**
     * Both maps must be declared above the static block that calls registerShape, or the puts
     * would hit a null map.
     */
    public static final Map<String, DeferredBlock<Block>> AQUARIUM_SHAPES = new LinkedHashMap<>();

    /** Tank material ids. */
    public static final String[] MATERIALS = {
        "steel", "dark_iron", "brass", "copper", "verdigris", "gold", "rose_gold", "obsidian",
        "deepslate", "blackstone", "quartz", "marble", "oak", "dark_oak", "bamboo", "bone" };

    static {
        // one terrarium (and possibly aquarium) block per shape
        for (TankShape s : TankShape.values()) {
            registerShape(s);
        }
    }

    private static BlockBehaviour.Properties withId(Identifier id, BlockBehaviour.Properties props) {
        // Returns the same properties object with its id set, so callers can keep chaining.
        return props.setId(ResourceKey.create(Registries.BLOCK, id));
    }

    /**
     * Builds new properties on each call, so no two tanks share one object; tanks are sturdier
     * than panels (0.8), and spawns and redstone conduction are left at their defaults.
     */
    private static BlockBehaviour.Properties glassProps(net.minecraft.resources.Identifier id) {
        return BlockBehaviour.Properties.of().setId(
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BLOCK, id))
            .strength(0.8F).sound(SoundType.GLASS).noOcclusion()
            .isViewBlocking((s, l, p) -> false)
            .isSuffocating((s, l, p) -> false);
    }

    private static void registerShape(TankShape s) {
        // The map key is s.id() but the registry name uses s.blockId(); the boolean is false for
        // terrarium_ entries and true for aquarium_ entries.
        TERRARIUM_SHAPES.put(s.id(),
            BLOCKS.register("terrarium_" + s.blockId(),
                key -> new ShapedTankBlock(glassProps(key), false, s)));
        // Shapes without an aquarium get no AQUARIUM_SHAPES key, so looking one up by that shape's
        // id returns null.
        if (!s.hasAquarium()) return;
        AQUARIUM_SHAPES.put(s.id(),
            BLOCKS.register("aquarium_" + s.blockId(),
                key -> new ShapedTankBlock(glassProps(key), true, s)));
    }

    /** Non-nano tank forms, keyed by their block name. */
    public static final Map<String, DeferredBlock<Block>> FORMS = new LinkedHashMap<>();
    static {
        for (TankForm f : TankForm.values()) {
            if (!f.nano()) {
                // Forms whose nano() is true get no FormTankBlock here; for the rest, map key and
                // registry name are both formName(f).
                FORMS.put(formName(f), BLOCKS.register(formName(f),
                    key -> new FormTankBlock(glassProps(key), f)));
            }
        }
    }

    /**
     * Copies every property of vanilla glass, then removes the loot table, so breaking this block
     * drops nothing.
     */
    public static final DeferredBlock<Block> HABITAT_GLASS =
        BLOCKS.register("habitat_glass", key ->
            new TransparentBlock(withId(key,
            BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS)).noLootTable()));
    /** Nano-sized terrarium and aquarium. */
    public static final DeferredBlock<Block> NANO_TERRARIUM =
        BLOCKS.register("nano_terrarium", key -> new NanoTankBlock(glassProps(key), TankForm.NANO));
    /**
     * Each nano tank is bound to a fixed form constant rather than picked from a loop.
     */
    public static final DeferredBlock<Block> NANO_AQUARIUM =
        BLOCKS.register("nano_aquarium", key -> new NanoTankBlock(glassProps(key), TankForm.NANO_WET));

    /** Tank light, always at light level 15. */
    public static final DeferredBlock<Block> TANK_LIGHT =
        BLOCKS.register("tank_light", key -> new TankLightBlock(
            withId(key, BlockBehaviour.Properties.of()).strength(0.6F).sound(SoundType.LANTERN)
                .lightLevel(s -> 15).noOcclusion()));

    public static String formName(TankForm form) {
        // The prefix follows isAquarium(), not nano(); an aquarium form with id "cube" gives
        // "aquarium_cube".
        return (form.isAquarium() ? "aquarium_" : "terrarium_") + form.id();
    }
}
