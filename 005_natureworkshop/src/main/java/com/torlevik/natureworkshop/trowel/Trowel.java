/*
 * Declares the trowel item, the lowered block and that block's block entity type, each queued on
 * one of three deferred registers under the natureworkshop namespace. The registers are declared
 * before the holders that use them, so static initialisation creates them first, and init then
 * calls register with null on each.
 */
package com.torlevik.natureworkshop.trowel;

import com.torlevik.terrariums.platform.DeferredHolder;
import com.torlevik.terrariums.platform.DeferredRegister;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

/** The trowel item and the lowered block with its block entity. */
public final class Trowel {
    private Trowel() {
    }

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "natureworkshop");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "natureworkshop");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "natureworkshop");

    /**
     * Strength 0.5 makes the block quick to break. noOcclusion keeps it from hiding neighbouring
     * faces, and PushReaction.BLOCK stops pistons from moving it.
     */
    public static final DeferredHolder<Block, LoweredBlock> LOWERED_BLOCK =
            BLOCKS.register("lowered_block", key -> new LoweredBlock(
                    BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, key))
                            .strength(0.5f)
                            .dynamicShape()
                            .noOcclusion()
                            .pushReaction(PushReaction.BLOCK)));

    /**
     * The supplier reads LOWERED_BLOCK, so the block must already be registered when it runs, and
     * the type accepts only that block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LoweredBlockEntity>>
            LOWERED_BLOCK_ENTITY = BLOCK_ENTITIES.register("lowered_block", () ->
            new BlockEntityType<>(LoweredBlockEntity::new, Set.of(LOWERED_BLOCK.get())));

    /**
     * stacksTo(1) keeps each trowel in a slot of its own.
     */
    public static final DeferredHolder<Item, TrowelItem> TROWEL =
            ITEMS.register("trowel", key -> new TrowelItem(new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, key))
                    .stacksTo(1)));

    public static void init() {
        BLOCKS.register(null);
        ITEMS.register(null);
        BLOCK_ENTITIES.register(null);
    }
}
