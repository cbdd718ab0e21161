package com.torlevik.natureworkshop.clippers;

import com.torlevik.terrariums.world.LegacySavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Plants that have been clipped in a level, so they no longer grow.
 *
 * <p>Each clipped position remembers the block it was clipped as; once a
 * different block stands there, the entry is dropped.
 */
public class ClippedPlants extends SavedData {
	/**
	 * Loading keeps only the "Clipped" list, and each save writes it into a fresh tag.
	 */
	private static final SavedDataType<ClippedPlants> TYPE = LegacySavedData.type("clipped",
			ClippedPlants::new, ClippedPlants::load, (data, registries) -> data.save(new CompoundTag(), registries));

	/**
	 * Keyed weakly by level, so an unloaded level can still be collected while repeat lookups for
	 * a live level skip the saved-data fetch.
	 */
	private static final Map<ServerLevel, ClippedPlants> CACHE = new WeakHashMap<>();

	/**
	 * Keys are BlockPos.asLong packed positions, and the value is the block the position was
	 * clipped as.
	 */
	private final Map<Long, Block> clipped = new HashMap<>();

	public static ClippedPlants of(ServerLevel level) {
		ClippedPlants c = CACHE.get(level);
		if (c == null) {
			c = LegacySavedData.get(level, TYPE, "terrariums_clipped", ClippedPlants::load);
			CACHE.put(level, c);
		}
		return c;
	}

	/** True when this plant is clipped and so should refuse to grow. */
	public boolean stops(BlockPos pos, BlockState state) {
		// Most levels have no clips, so this skips the lookup on every growth check.
		if (clipped.isEmpty()) return false;
		Block was = clipped.get(pos.asLong());
		if (was == null) return false;
		if (was == state.getBlock()) return true;
		// A different block stands here now, so the clip no longer applies.
		clipped.remove(pos.asLong());
		setDirty();
		return false;
	}

	public boolean has(BlockPos pos) {
		return clipped.containsKey(pos.asLong());
	}

	public void clip(BlockPos pos, Block block) {
		clipped.put(pos.asLong(), block);
		setDirty();
	}

	public void unclip(BlockPos pos) {
		if (clipped.remove(pos.asLong()) != null) setDirty();
	}

	private static ClippedPlants load(CompoundTag tag, HolderLookup.Provider registries) {
		ClippedPlants c = new ClippedPlants();
		ListTag list = tag.getListOrEmpty("Clipped");
		for (int i = 0; i < list.size(); i++) {
			CompoundTag one = list.getCompoundOrEmpty(i);
			// Entries whose block id no longer parses or is no longer registered are dropped on
			// load. A missing Pos reads as 0L, which is the position 0, 0, 0.
			Identifier id = Identifier.tryParse(one.getStringOr("Block", ""));
			if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
				c.clipped.put(one.getLongOr("Pos", 0L), BuiltInRegistries.BLOCK.getValue(id));
			}
		}
		return c;
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (Map.Entry<Long, Block> e : clipped.entrySet()) {
			CompoundTag one = new CompoundTag();
			one.putLong("Pos", e.getKey());
			one.putString("Block", BuiltInRegistries.BLOCK.getKey(e.getValue()).toString());
			list.add(one);
		}
		tag.put("Clipped", list);
		return tag;
	}
}
