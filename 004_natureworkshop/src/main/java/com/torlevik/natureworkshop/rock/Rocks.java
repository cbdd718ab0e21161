package com.torlevik.natureworkshop.rock;

import com.torlevik.terrariums.platform.DeferredRegister;
import com.torlevik.terrariums.platform.RegistryObject;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2464;
import net.minecraft.class_2487;
import net.minecraft.class_2498;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Registry and shared rules for rockwork. One block, item and block entity
 * serve every material, told apart by the block id stored in them.
 */
public final class Rocks {
    /**
     * Holds only statics; never instantiated.
     */
    private Rocks() {
    }

    public static final DeferredRegister<class_2248> BLOCKS =
            DeferredRegister.create(class_7924.field_41254, "natureworkshop");
    public static final DeferredRegister<class_1792> ITEMS =
            DeferredRegister.create(class_7924.field_41197, "natureworkshop");
    public static final DeferredRegister<class_2591<?>> BLOCK_ENTITIES =
            DeferredRegister.create(class_7924.field_41255, "natureworkshop");

    public static final RegistryObject<RockBlock> ROCK = BLOCKS.register("rockwork",
            () -> new RockBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16023)
                    .method_9632(0.8F)
                    .method_9626(class_2498.field_11544)
                    .method_22488()));

    public static final RegistryObject<RockItem> ROCK_ITEM = ITEMS.register("rockwork",
            () -> new RockItem(new class_1792.class_1793()));

    /**
     * The supplier calls ROCK.get(), so the block must already be registered when this runs.
     */
    public static final RegistryObject<class_2591<RockBlockEntity>> ROCK_ENTITY =
            BLOCK_ENTITIES.register("rockwork",
                    () -> class_2591.class_2592.method_20528(RockBlockEntity::new, ROCK.get()).method_11034(null));

    /**
     * Vanilla stones, so the collection is never empty. The first one is the
     * fallback for any id that can't be used.
     */
    public static final String[] STONES = {
            "minecraft:stone", "minecraft:cobblestone", "minecraft:mossy_cobblestone",
            "minecraft:andesite", "minecraft:granite", "minecraft:diorite",
            "minecraft:deepslate", "minecraft:cobbled_deepslate", "minecraft:tuff",
            "minecraft:calcite", "minecraft:sandstone", "minecraft:red_sandstone",
            "minecraft:blackstone", "minecraft:basalt", "minecraft:dripstone_block",
            "minecraft:end_stone"
    };

    public static void init() {
        // Blocks go first because the block-entity supplier reads ROCK.get().
        BLOCKS.register(null);
        ITEMS.register(null);
        BLOCK_ENTITIES.register(null);
    }

    /**
     * Turns any id into a material the rock can use. Validation rides the
     * registry rather than a list, so an unknown or unusable id falls back to
     * the first of our own stones.
     */
    public static String stone(String id) {
        // A null id is parsed as an empty string instead of being passed on. An id that fails to
        // parse gives a null key, which the next line handles.
        class_2960 key = class_2960.method_12829(id == null ? "" : id);
        // Three cases fall back: the id does not parse, it is not in the block registry, or the
        // block fails usable().
        if (key == null || !class_7923.field_41175.method_10250(key) || !usable(class_7923.field_41175.method_10223(key))) return STONES[0];
        // This string form is what the case screen compares against its own registry ids when it
        // marks the chosen compartment.
        return key.toString();
    }

    /**
     * A block the rock will take: one that is not air, renders as a plain
     * model, and is not a rock itself.
     */
    public static boolean usable(class_2248 block) {
        // Only the default state is checked. A block whose other states differ is judged by this
        // one alone.
        class_2680 state = block.method_9564();
        return !state.method_26215()
                && state.method_26217() == class_2464.field_11458
                && !(block instanceof RockBlock);
    }

    public static class_2248 stoneBlock(String id) {
        class_2960 key = class_2960.method_12829(stone(id));
        // stone() has already validated the id, so the null branch is reached only if the fallback
        // itself fails to parse.
        return key == null ? class_2246.field_10340 : class_7923.field_41175.method_10223(key);
    }

    /** Applies the case screen's choice to the rock item in the named hand. */
    public static void tray(class_3222 player, class_2487 data) {
        // The hand is read now, not when the screen opened. If the player has switched items since
        // then, the check below drops the request.
        class_1799 held = player.method_5998(data.method_10577("Main") ? class_1268.field_5808 : class_1268.field_5810);
        if (!(held.method_7909() instanceof RockItem)) return;
        // Stone, size and shape are passed on as received.
        RockItem.set(held, data.method_10558("Stone"), data.method_10550("Size"), data.method_10550("Shape"));
    }
}
