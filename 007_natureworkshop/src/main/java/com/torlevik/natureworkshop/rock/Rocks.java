package com.torlevik.natureworkshop.rock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the rock block, its item and its block entity, and resolves the stone ids they are made of.
 */
public final class Rocks {
    private Rocks() {
    }

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "natureworkshop");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "natureworkshop");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "natureworkshop");

    /**
     * noOcclusion, because a rock does not fill its cell and must not hide its neighbours' faces.
     */
    public static final DeferredHolder<Block, RockBlock> ROCK = BLOCKS.register("rockwork", key -> new RockBlock(
            BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, key))
                    .mapColor(MapColor.STONE)
                    .strength(0.8f)
                    .sound(SoundType.STONE)
                    .noOcclusion()
    ));

    public static final DeferredHolder<Item, RockItem> ROCK_ITEM = ITEMS.register("rockwork",
            key -> new RockItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key)))
    );

    /**
     * ROCK.get() sits inside the supplier, so it runs only when the type is built, once the block
     * is registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RockBlockEntity>> ROCK_ENTITY =
            BLOCK_ENTITIES.register("rockwork", () -> new BlockEntityType<>(
                    RockBlockEntity::new, ROCK.get()
            ));

    /** The offered stones; the first is the fallback for an unusable id. */
    public static final String[] STONES = {
            "minecraft:stone", "minecraft:cobblestone", "minecraft:mossy_cobblestone",
            "minecraft:andesite", "minecraft:granite", "minecraft:diorite", "minecraft:deepslate",
            "minecraft:cobbled_deepslate", "minecraft:tuff", "minecraft:calcite", "minecraft:sandstone",
            "minecraft:red_sandstone", "minecraft:blackstone", "minecraft:basalt", "minecraft:dripstone_block",
            "minecraft:end_stone"
    };

    /** Registers every deferred entry. */
    public static void init(IEventBus bus) {
        // Each register must be on the mod bus before its registry event fires, or its entries are
        // never added.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

    /**
     * Resolves a stored stone id to the id of a usable block, falling back to the first stone.
     */
    public static String stone(String id) {
        // A null id is treated like an empty one. An id that won't parse, isn't registered or
        // isn't usable gives STONES[0].
        var key = Identifier.tryParse(id == null ? "" : id);
        // containsKey comes first because the block registry's getValue returns its default block
        // for an unknown key, not null.
        if (key != null && BuiltInRegistries.BLOCK.containsKey(key)
                && usable(BuiltInRegistries.BLOCK.getValue(key))) {
            // Returns the parsed form, so "stone" comes back as "minecraft:stone".
            return key.toString();
        }
        return STONES[0];
    }

    /** Whether a block can be textured onto a chip - a {@code MODEL}, non-air block we did not make ourselves. */
    public static boolean usable(Block block) {
        BlockState state = block.defaultBlockState();
        return !state.isAir()
                && state.getRenderShape() == RenderShape.MODEL
                && !(block instanceof RockBlock);
    }

    /** A stone's block, for code that needs the block itself. */
    public static Block stoneBlock(String id) {
        var key = Identifier.tryParse(stone(id));
        // stone() returns only a registered, usable id or STONES[0], so this lookup finds a real
        // block.
        return key == null ? Blocks.STONE : BuiltInRegistries.BLOCK.getValue(key);
    }

    /**
     * Applies the tray screen's choice to the rock item in the chosen hand.
     */
    public static void tray(ServerPlayer player, CompoundTag data) {
        // "Main" set to true picks the main hand; missing or false picks the off hand.
        ItemStack held = player.getItemInHand(data.getBooleanOr("Main", false)
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        // Nothing changes unless that hand holds a rock item.
        if (!(held.getItem() instanceof RockItem)) {
            return;
        }
        // Missing fields arrive as an empty stone id and 0 for size and shape, and RockItem.set
        // receives them as they are.
        RockItem.set(held,
                data.getStringOr("Stone", ""),
                data.getIntOr("Size", 0),
                data.getIntOr("Shape", 0));
    }
}
