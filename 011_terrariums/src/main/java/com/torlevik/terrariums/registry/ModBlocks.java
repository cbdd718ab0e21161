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
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every Terrariums block: the glass panels, the terrarium/aquarium tank
 * shells and shaped shells, the habitat forms, habitat glass, the nano
 * tanks and the tank light.
 */
public class ModBlocks {

    /**
     * All blocks below are registered under the "terrariums" namespace.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("terrariums");

    // ---- Glass panels -------------------------------
    /** Glass panel ids, in registration order. */
    public static final String[] PANEL_GLASS = {
            "glass_panel", "tinted_glass_panel", "frosted_glass_panel", "smoked_glass_panel",
            "reeded_glass_panel", "leaded_glass_panel", "seeded_glass_panel",
            "rippled_glass_panel", "amber_glass_panel"
    };

    /** Glass panel blocks by id ("glass_panel", "tinted_glass_panel", …). */
    public static final Map<String, DeferredBlock<Block>> GLASS_PANELS = new LinkedHashMap<>();

    static {
        // Static initialisers run in the order they are written. PANEL_GLASS and GLASS_PANELS must
        // be declared above this block, or the loop would hit null. Tunnels also reads both.
        for (String id : PANEL_GLASS) {
            // The setId key must be the same identifier the block is registered under.
            GLASS_PANELS.put(id, BLOCKS.register(id, key -> new GlassPanelBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, key))
                    .strength(0.3f) // breaks quickly — it's glass, not stone
                    .sound(SoundType.GLASS)
                    .noOcclusion()
                    .isValidSpawn((s, l, p, e) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false))));
        }
    }

    // ---- Tank shells ----
    public static final DeferredBlock<Block> TERRARIUM = BLOCKS.register("terrarium",
            key -> new TerrariumBlock(glassProps(key), false));
    public static final DeferredBlock<Block> AQUARIUM = BLOCKS.register("aquarium",
            key -> new AquariumBlock(glassProps(key)));

    // ---- Shaped tank shells ----
    /** Terrarium-themed shaped shells, by shape id. */
    public static final Map<String, DeferredBlock<Block>> TERRARIUM_SHAPES = new LinkedHashMap<>();
    /** Aquarium-themed shaped shells, by shape id (shapes with an aquarium variant only). */
    public static final Map<String, DeferredBlock<Block>> AQUARIUM_SHAPES = new LinkedHashMap<>();
    /** Trim material ids. */
    public static final String[] MATERIALS = {
            "steel", "dark_iron", "brass", "copper", "verdigris", "gold", "rose_gold", "obsidian",
            "deepslate", "blackstone", "quartz", "marble", "oak", "dark_oak", "bamboo", "bone"
    };

    static {
        // registerShape fills TERRARIUM_SHAPES and AQUARIUM_SHAPES. This block must stay below
        // their declarations, or the maps are still null when it runs.
        for (TankShape shape : TankShape.values()) {
            registerShape(shape);
        }
    }

    // ---- Habitat forms ---------------------------
    /** All non-nano habitat blocks, keyed by {@link #formName(TankForm)} (terrarium_<id> / aquarium_<id>). */
    public static final Map<String, DeferredBlock<Block>> FORMS = new LinkedHashMap<>();

    static {
        // Nano forms are skipped here. The two nano tanks are registered separately below and are
        // not in FORMS.
        for (TankForm form : TankForm.values()) {
            if (form.nano()) continue;
            // The map key and the registry name are the same string, so FORMS can be looked up
            // with formName.
            FORMS.put(formName(form), BLOCKS.register(formName(form),
                    key -> new FormTankBlock(glassProps(key), form)));
        }
    }

    // ---- Habitat glass (drops nothing) ----
    public static final DeferredBlock<Block> HABITAT_GLASS = BLOCKS.register("habitat_glass",
            key -> new TransparentBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS)
                    .setId(ResourceKey.create(Registries.BLOCK, key)).noLootTable()));

    // ---- Nano habitats ----------------
    public static final DeferredBlock<Block> NANO_TERRARIUM = BLOCKS.register("nano_terrarium",
            key -> new NanoTankBlock(glassProps(key), TankForm.NANO));
    /**
     * NANO_WET goes to the aquarium nano tank and NANO to the terrarium one.
     */
    public static final DeferredBlock<Block> NANO_AQUARIUM = BLOCKS.register("nano_aquarium",
            key -> new NanoTankBlock(glassProps(key), TankForm.NANO_WET));

    // ---- Tank light ----------
    public static final DeferredBlock<Block> TANK_LIGHT = BLOCKS.register("tank_light",
            key -> new TankLightBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, key))
                    .strength(0.6f).sound(SoundType.LANTERN)
                    .lightLevel(state -> 15).noOcclusion()));

    /** Whether a panel is see-through: every panel except the plain "glass_panel". */
    public static boolean panelSeeThrough(String id) {
        // Only the exact id "glass_panel" is opaque. Any other string, including an unknown one,
        // counts as see-through.
        return !"glass_panel".equals(id);
    }

    /** Shared properties of the glass tank blocks. */
    private static BlockBehaviour.Properties glassProps(Identifier id) {
        // These are sturdier than the panels (0.8 vs 0.3) and, like them, never block view or
        // suffocate.
        return BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK, id))
                .strength(0.8f)
                .sound(SoundType.GLASS)
                .noOcclusion()
                .isViewBlocking((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false);
    }

    /**
     * The maps are keyed by shape.id(), while the registry name uses shape.blockId(), and the two
     * need not match.
     */
    private static void registerShape(TankShape shape) {
        TERRARIUM_SHAPES.put(shape.id(), BLOCKS.register("terrarium_" + shape.blockId(),
                key -> new ShapedTankBlock(glassProps(key), false, shape)));
        // When a shape has no aquarium variant, it is absent from AQUARIUM_SHAPES, so lookups
        // there can return null.
        if (!shape.hasAquarium()) return; // some shapes have no aquarium variant
        AQUARIUM_SHAPES.put(shape.id(), BLOCKS.register("aquarium_" + shape.blockId(),
                key -> new ShapedTankBlock(glassProps(key), true, shape)));
    }

    /** The habitat-block registry name for a form. */
    public static String formName(TankForm form) {
        // For example, an aquarium form with id "cube" gives "aquarium_cube".
        return (form.isAquarium() ? "aquarium_" : "terrarium_") + form.id();
    }
}
