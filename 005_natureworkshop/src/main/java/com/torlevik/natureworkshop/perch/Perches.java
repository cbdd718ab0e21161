/*
 * Registers two perch blocks, their block items and one block entity type shared by both. goodBark
 * filters states usable as bark, and leavesFor derives a matching leaves state from a log's
 * registry name. The item and block entity factories read BIRD_PERCH and BAT_CREVICE, and init
 * calls the block register first.
 */
package com.torlevik.natureworkshop.perch;

import com.torlevik.terrariums.platform.DeferredHolder;
import com.torlevik.terrariums.platform.DeferredRegister;

import java.util.Optional;
import java.util.Set;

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

import org.jetbrains.annotations.Nullable;

/**
 * Registers the perch blocks, their items and the shared block entity.
 */
public final class Perches {

	private Perches() { }

	public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "natureworkshop");

	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "natureworkshop");

	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "natureworkshop");

	/**
	 * noOcclusion keeps neighbouring faces from being culled against the perch's model.
	 */
	public static final DeferredHolder<Block, BranchBlock> BIRD_PERCH = BLOCKS.register("bird_perch", id ->
			new BranchBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id))
					.mapColor(MapColor.WOOD).strength(1.0f).sound(SoundType.WOOD).noOcclusion()));

	/**
	 * Same hardness as the perch but stone-coloured and with noCollision, so entities pass through
	 * it.
	 */
	public static final DeferredHolder<Block, CreviceBlock> BAT_CREVICE = BLOCKS.register("bat_crevice", id ->
			new CreviceBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id))
					.mapColor(MapColor.STONE).strength(1.0f).sound(SoundType.STONE).noOcclusion().noCollision()));

	public static final DeferredHolder<Item, BlockItem> BIRD_PERCH_ITEM = ITEMS.register("bird_perch", id ->
			new BlockItem(BIRD_PERCH.get(), new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))
					.useBlockDescriptionPrefix()));

	public static final DeferredHolder<Item, BlockItem> BAT_CREVICE_ITEM = ITEMS.register("bat_crevice", id ->
			new BlockItem(BAT_CREVICE.get(), new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))
					.useBlockDescriptionPrefix()));

	/**
	 * The valid-block set holds exactly the two perch blocks, so one PerchBlockEntity type serves
	 * both.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PerchBlockEntity>> PERCH_ENTITY =
			BLOCK_ENTITIES.register("perch", () -> new BlockEntityType<>(PerchBlockEntity::new,
					Set.of(BIRD_PERCH.get(), BAT_CREVICE.get())));

	/**
	 * Whether a state can serve as bark: a plain, full-cube, model-rendered block without
	 * a block entity.
	 */
	public static boolean goodBark(BlockState state) {
		// The shape is read from an empty getter at the origin, so a block whose shape depends on
		// its neighbours is judged as if it stood alone.
		return !state.isAir()
				&& !(state.getBlock() instanceof EntityBlock)
				&& state.getRenderShape() == RenderShape.MODEL
				&& Block.isShapeFullBlock(state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
	}

	/**
	 * The leaves matching a log-like block by name, e.g. {@code spruce_log} to
	 * {@code spruce_leaves}; {@code null} when there is no such block.
	 */
	@Nullable
	public static BlockState leavesFor(BlockState log) {
		Identifier id = BuiltInRegistries.BLOCK.getKey(log.getBlock());
		// Every stripped_ is removed, so stripped_spruce_log resolves like spruce_log.
		String path = id.getPath().replace("stripped_", "");
		// The suffixes end differently, so at most one matches; e.g. cherry_wood loses _wood and
		// is looked up as cherry_leaves.
		for (String kind : new String[] {"_log", "_wood", "_stem", "_hyphae"}) {
			if (path.endsWith(kind)) {
				// The namespace is kept, so leaves are looked for only in the log's own namespace.
				Identifier leaves = Identifier.fromNamespaceAndPath(id.getNamespace(),
						path.substring(0, path.length() - kind.length()) + "_leaves");
				Optional<Block> canopy = BuiltInRegistries.BLOCK.getOptional(leaves);
				if (canopy.isPresent()) {
					BlockState state = canopy.get().defaultBlockState();
					// Persistent, so the leaves never decay.
					return state.hasProperty(LeavesBlock.PERSISTENT)
							? state.setValue(LeavesBlock.PERSISTENT, true) : state;
				}
			}
		}
		// Reached when no suffix matches or the derived leaves name is not registered.
		return null;
	}

	/**
	 * Calls the block register before the item and block entity registers, whose factories read
	 * the block holders.
	 */
	public static void init() {
		BLOCKS.register(null);
		ITEMS.register(null);
		BLOCK_ENTITIES.register(null);
	}
}
