/*
 * Declares the mod's perch content: a bird branch block, a bat crevice block, an item for each,
 * and one block entity type that both blocks share. Everything goes through deferred registers,
 * which are populated only after init hands them the event bus. Two static helpers judge other
 * blocks: goodBark accepts plain full-cube blocks, and leavesFor maps a log-like block to
 * persistent leaves of the same wood.
 */
package com.torlevik.natureworkshop.perch;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Registers the perch blocks, their items and the block entity they share.
 */
public final class Perches {

    private Perches() {
    }

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "natureworkshop");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "natureworkshop");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "natureworkshop");

    /**
     * Branch perch for birds.
     */
    public static final DeferredHolder<Block, BranchBlock> BIRD_PERCH = BLOCKS.register("bird_perch", key -> new BranchBlock(
            BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, key))
                    .mapColor(MapColor.WOOD)
                    .strength(1.0f)
                    .sound(SoundType.WOOD)
                    .noOcclusion()));

    /**
     * Crevice roost for bats; has no collision.
     */
    public static final DeferredHolder<Block, CreviceBlock> BAT_CREVICE = BLOCKS.register("bat_crevice", key -> new CreviceBlock(
            BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, key))
                    .mapColor(MapColor.STONE)
                    .strength(1.0f)
                    .sound(SoundType.STONE)
                    .noOcclusion()
                    .noCollision()));

    /**
     * BIRD_PERCH.get() sits inside the supplier, so it runs only when the item register fires,
     * after the block has been registered. The bat crevice item below relies on the same ordering.
     */
    public static final DeferredHolder<Item, BlockItem> BIRD_PERCH_ITEM = ITEMS.register("bird_perch",
            key -> new BlockItem(BIRD_PERCH.get(), new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key)).useBlockDescriptionPrefix()));
    public static final DeferredHolder<Item, BlockItem> BAT_CREVICE_ITEM = ITEMS.register("bat_crevice",
            key -> new BlockItem(BAT_CREVICE.get(), new Item.Properties().setId(ResourceKey.create(Registries.ITEM, key)).useBlockDescriptionPrefix()));

    /**
     * A single block entity type is valid on both perch blocks, so either block can host a
     * PerchBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PerchBlockEntity>> PERCH_ENTITY =
            BLOCK_ENTITIES.register("perch", () -> new BlockEntityType<>(PerchBlockEntity::new, BIRD_PERCH.get(), BAT_CREVICE.get()));

    /**
     * Whether a block state is a plain full-cube model block with no block entity.
     */
    public static boolean goodBark(BlockState state) {
        // The shape is taken with an empty block getter at the origin, so blocks whose shape
        // depends on neighbours are judged as if they stood alone. Stone passes, a slab fails the
        // full-cube test, and any EntityBlock fails before its shape is checked.
        return !state.isAir()
                && !(state.getBlock() instanceof EntityBlock)
                && state.getRenderShape() == RenderShape.MODEL
                && Block.isShapeFullBlock(
                    state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
    }

    /**
     * The leaves matching a log-like block by name in the same namespace, e.g. `oak_log` to `oak_leaves`; null if there are none.
     */
    @Nullable
    public static BlockState leavesFor(BlockState bark) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(bark.getBlock());
        // Every occurrence of "stripped_" is removed, so "stripped_oak_log" becomes "oak_log" and
        // then "oak_leaves".
        String path = id.getPath().replace("stripped_", "");
        // At most one suffix can match a path. If the guessed leaves id is not registered, the
        // loop falls through and the method returns null.
        for (String end : new String[]{"_log", "_wood", "_stem", "_hyphae"}) {
            if (path.endsWith(end)) {
                // The namespace is kept, so a modded log only pairs with leaves from the same mod.
                Identifier leaf = Identifier.fromNamespaceAndPath(id.getNamespace(),
                        path.substring(0, path.length() - end.length()) + "_leaves");
                Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(leaf);
                if (block.isPresent()) {
                    BlockState leaves = block.get().defaultBlockState();
                    // Persistent so the leaves do not decay
                    return leaves.hasProperty(LeavesBlock.PERSISTENT)
                            ? leaves.setValue(LeavesBlock.PERSISTENT, true) : leaves;
                }
            }
        }
        return null;
    }

    /**
     * Without this call none of the holders above is ever registered, and calling get() on them
     * would fail. It should be given the mod's event bus during mod construction.
     */
    public static void init(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }
}
