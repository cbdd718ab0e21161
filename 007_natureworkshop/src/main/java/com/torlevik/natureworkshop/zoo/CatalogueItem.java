package com.torlevik.natureworkshop.zoo;

import com.torlevik.natureworkshop.zoo.client.ZooClient;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Zoo Catalogue: a tickable species list. Use it anywhere to open the
 * list; use it on a mob to open it at that species. Client-opened (no menu).
 * The checked set is kept on the stack's custom data.
 */
public class CatalogueItem extends Item {

	public CatalogueItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Used in the air, it opens with no species chosen. The server does nothing.
		if (level.isClientSide()) ZooClient.openCatalogue(null);
		return InteractionResult.SUCCESS;
	}

	/** The ticked entity-type ids. */
	public static Set<String> checked(ItemStack stack) {
		// Keeps the stored order and folds duplicate ids into one.
		Set<String> out = new LinkedHashSet<>();
		ListTag list = Zoo.data(stack).getListOrEmpty("Checked");
		for (int i = 0; i < list.size(); i++) out.add(list.getStringOr(i, ""));
		return out;
	}

	/** The held catalogue, from either hand, or an empty stack. */
	public static ItemStack held(Player player) {
		// The main hand is checked before the off hand.
		for (InteractionHand hand : InteractionHand.values()) {
			if (player.getItemInHand(hand).getItem() instanceof CatalogueItem) {
				return player.getItemInHand(hand);
			}
		}
		return ItemStack.EMPTY;
	}

	/** Tick (or untick) a species id in the catalogue the player holds. */
	public static void check(Player player, String mob, boolean on) {
		ItemStack stack = held(player);
		// Empty and overlong ids are ignored.
		if (stack.isEmpty() || mob.isEmpty() || mob.length() > 256) return;
		Set<String> ticked = checked(stack);
		// Returns without writing when the id is already in the requested state. New ticks go to
		// the end of the list.
		if (on ? !ticked.add(mob) : !ticked.remove(mob)) return;
		CompoundTag data = Zoo.data(stack);
		ListTag list = new ListTag();
		for (String id : ticked) list.add(StringTag.valueOf(id));
		data.put("Checked", list);
		Zoo.setData(stack, data);
	}

	/** Using it on a mob opens the catalogue at that species. */
	@Override
	public InteractionResult interactLivingEntity(ItemStack stack, Player player,
			LivingEntity target, InteractionHand hand) {
		// Only the client opens the screen, at the target's entity-type id.
		if (player.level().isClientSide()) {
			ZooClient.openCatalogue(BuiltInRegistries.ENTITY_TYPE
					.getKey(target.getType()));
		}
		return InteractionResult.SUCCESS;
	}
}
