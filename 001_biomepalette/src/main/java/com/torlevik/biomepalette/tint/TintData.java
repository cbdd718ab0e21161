package com.torlevik.biomepalette.tint;

import com.torlevik.biomepalette.registry.BPDataComponents;
import com.torlevik.biomepalette.registry.BPItems;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for reading and creating tinted items. A carrier item (tinted block
 * or tinted bucket) stands in for every tinted item and stores the source
 * item and the biome it is tinted with.
 */
public final class TintData {

	private TintData() {}

	/**
	 * Buckets get the bucket carrier. Everything else, including items that are not blocks, gets
	 * the block carrier.
	 */
	private static Item carrierFor(Item source) {
		return source instanceof BucketItem
			? BPItems.TINTED_BUCKET.get()
			: BPItems.TINTED_BLOCK.get();
	}

	/**
	 * Creates a tinted carrier that also carries a blend mode, stored as a
	 * plain int under {@code BiomePaletteBlend} inside the CUSTOM_DATA component.
	 */
	public static ItemStack create(Item source, Identifier biome, int count, int blend) {
		ItemStack stack = create(source, biome, count);
		// copyTag gives a mutable copy. The component is then replaced, so any other custom-data
		// keys survive.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// The value is not range-checked here. blend() clamps it when reading.
		tag.putInt("BiomePaletteBlend", blend);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		return stack;
	}

	/**
	 * Returns the blend mode stored on the stack, clamped to 0..2, or 0 if
	 * none is present.
	 */
	public static int blend(ItemStack stack) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// A stored 5 reads as 2, and -1 reads as 0.
		return Math.max(0, Math.min(2, tag.getIntOr("BiomePaletteBlend", 0)));
	}

	public static ItemStack create(Item source, Identifier biome, int count) {
		// The stack is the carrier item. The source is kept only as its registry id in TintInfo.
		ItemStack stack = new ItemStack(carrierFor(source), count);
		stack.set(
			(DataComponentType<TintInfo>) BPDataComponents.TINT.get(),
			new TintInfo(BuiltInRegistries.ITEM.getKey(source), biome)
		);
		return stack;
	}

	public static ItemStack create(Item source, Identifier biome) {
		return create(source, biome, 1);
	}

	@Nullable
	private static TintInfo info(ItemStack stack) {
		return stack.get((DataComponentType<TintInfo>) BPDataComponents.TINT.get());
	}

	/** The untinted block/item this stack imitates, or null for a non-tinted stack. */
	@Nullable
	public static Item sourceItem(ItemStack stack) {
		TintInfo info = info(stack);
		if (info == null) return null;
		Item item = BuiltInRegistries.ITEM.getValue(info.source());
		// An id that is not registered resolves to air and is reported as no source.
		return item == Items.AIR ? null : item;
	}

	/** The block behind the source item, if the source is a block. */
	@Nullable
	public static Block sourceBlock(ItemStack stack) {
		Item source = sourceItem(stack);
		return source instanceof BlockItem blockItem
			? blockItem.getBlock()
			: null;
	}

	@Nullable
	public static Identifier biome(ItemStack stack) {
		TintInfo info = info(stack);
		return info == null ? null : info.biome();
	}

	public static boolean isTinted(ItemStack stack) {
		boolean carrier = stack.is(BPItems.TINTED_BLOCK.get()) || stack.is(BPItems.TINTED_BUCKET.get());
		// A carrier whose source id no longer resolves counts as not tinted.
		return carrier && sourceItem(stack) != null && biome(stack) != null;
	}

	/** The untinted base item: the source for carriers, the item itself otherwise. */
	public static Item baseItemOf(ItemStack stack) {
		Item source = sourceItem(stack);
		return source != null ? source : stack.getItem();
	}
}
