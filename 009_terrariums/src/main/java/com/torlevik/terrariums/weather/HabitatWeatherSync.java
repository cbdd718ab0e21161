package com.torlevik.terrariums.weather;

import com.torlevik.terrariums.TerrariumsMod;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;
import com.torlevik.terrariums.net.TerrariumsNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Remembers the last habitat weather sent to a player in their persisted data and
 * re-sends it when they log in, respawn or change dimension into the habitat
 * dimension.
 */
@EventBusSubscriber(modid = "terrariums")
public final class HabitatWeatherSync {

	/** Key of the snapshot inside the player's persisted data. */
	private static final String SNAPSHOT_KEY = "TerrariumsWeather";

	private HabitatWeatherSync() {}

	/**
	 * Stores a snapshot of the weather sent to this player, along with where the
	 * source terrarium is.
	 */
	public static void remember(ServerPlayer player, TerrariumBlockEntity be, TerrariumsNetwork.HabitatWeatherData data) {
		CompoundTag saved = new CompoundTag();
		saved.putLong("HabitatId", data.habitatId());
		saved.putString("Weather", data.weather());
		saved.putInt("LightningSeconds", data.lightningSeconds());
		saved.putBoolean("StormRain", data.stormRain());
		saved.putBoolean("LightningSound", data.lightningSound());
		saved.putInt("Size", data.size());
		// Positions are packed with BlockPos.asLong and unpacked with BlockPos.of in restore.
		saved.putLongArray("Members", data.members().stream().mapToLong(BlockPos::asLong).toArray());
		// Without a level, no tank location is stored, and restore always uses the snapshot.
		if (be.getLevel() != null) {
			saved.putString("TankDimension", be.getLevel().dimension().identifier().toString());
			saved.putLong("TankPos", be.getBlockPos().asLong());
		}
		// Writing the tag back covers the case where none existed and a detached empty one was
		// returned.
		CompoundTag persisted = player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
		persisted.put(SNAPSHOT_KEY, saved);
		player.getPersistentData().put("PlayerPersisted", persisted);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Login, respawn and dimension change all share restore, which ignores players outside the
		// habitat dimension.
		if (event.getEntity() instanceof ServerPlayer player) restore(player);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) restore(player);
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) restore(player);
	}

	/**
	 * Re-sends the player's habitat weather, preferring the source terrarium's
	 * current state and falling back to the stored snapshot.
	 */
	private static void restore(ServerPlayer player) {
		// Only players in the habitat dimension need the weather.
		if (!player.level().dimension().equals(TerrariumsMod.HABITAT_DIM)) return;

		CompoundTag persisted = player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
		// Without a TerrariumsHabitatId entry, nothing is sent.
		if (!persisted.contains("TerrariumsHabitatId")) return;
		long habitatId = persisted.getLongOr("TerrariumsHabitatId", 0L);

		CompoundTag saved = persisted.getCompoundOrEmpty(SNAPSHOT_KEY);
		// A snapshot from another habitat is ignored, so stale weather never reaches the current
		// one.
		if (saved.isEmpty() || saved.getLongOr("HabitatId", 0L) != habitatId) return;

		// Prefer the source terrarium's block entity when it still exists.
		Identifier dim = Identifier.tryParse(saved.getStringOr("TankDimension", ""));
		// A missing or unparsable dimension goes straight to the snapshot.
		if (dim != null && saved.contains("TankPos")) {
			ServerLevel src = player.level().getServer().getLevel(
					ResourceKey.create(Registries.DIMENSION, dim));
			// The block must still be a terrarium with the same habitat id. A removed or
			// reassigned tank falls back to the snapshot.
			if (src != null && src.getBlockEntity(BlockPos.of(saved.getLongOr("TankPos", 0L))) instanceof TerrariumBlockEntity tank
					&& tank.habitatId() == habitatId) {
				TerrariumsNetwork.sendHabitatWeather(player, tank);
				return;
			}
		}
		// Otherwise send the stored snapshot.
		List<BlockPos> members = new ArrayList<>();
		for (long packed : saved.getLongArray("Members").orElse(new long[0])) members.add(BlockPos.of(packed));
		// Stored values are sanitised again. An unknown weather becomes clear, a missing interval
		// snaps to 2, the size is clamped to 4..16 (missing gives 4), and missing flags are false.
		TerrariumsNetwork.sendHabitatWeather(player, new TerrariumsNetwork.HabitatWeatherData(
				HabitatWeather.byId(saved.getStringOr("Weather", "")).id(),
				HabitatWeather.clampLightningSeconds(saved.getIntOr("LightningSeconds", 0)),
				saved.getBooleanOr("StormRain", false), saved.getBooleanOr("LightningSound", false),
				habitatId, Math.max(4, Math.min(16, saved.getIntOr("Size", 0))), members));
	}

}
