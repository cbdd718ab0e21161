/*
 * Declares the deferred registers for blocks, items and block entity types in the "natureworkshop"
 * namespace, and the holders for the lowered block, its block entity type and the trowel item.
 * init attaches all three registers to the mod event bus, and none of the holders can be resolved
 * before that has happened.
 */
package com.torlevik.natureworkshop.trowel;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Trowel {

    private Trowel() {}

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "natureworkshop");

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "natureworkshop");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "natureworkshop");

    /**
     * The base strength only applies without a stored original, because LoweredBlock takes mining
     * speed from the original. PushReaction.BLOCK stops pistons from moving it away from its block
     * entity.
     */
    public static final DeferredHolder<Block, LoweredBlock> LOWERED_BLOCK = BLOCKS.register("lowered_block", id ->
            new LoweredBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, id))
                    .strength(0.5F)
                    // the shape depends on the block entity's trims
                    .dynamicShape()
                    // neighbouring faces are not culled against this block
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
            ));

    /**
     * The supplier calls LOWERED_BLOCK.get(), so this type can only be built after the block has
     * been registered, and it is valid for that one block only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LoweredBlockEntity>> LOWERED_BLOCK_ENTITY = BLOCK_ENTITIES.register(
            "lowered_block",
            () -> new BlockEntityType<>(LoweredBlockEntity::new, LOWERED_BLOCK.get()));

    /**
     * The trowel stacks to one.
     */
    public static final DeferredHolder<Item, TrowelItem> TROWEL = ITEMS.register("trowel", id ->
            new TrowelItem(new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, id))
                    .stacksTo(1)));

    /**
     * All three registers must be attached during mod construction, before the registry events
     * fire.
     */
    public static void init(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

}
