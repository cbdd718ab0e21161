package com.torlevik.biomepalette.tint;

import com.torlevik.biomepalette.BPConfig;
import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.registry.BPBlocks;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2248;
import net.minecraft.class_2343;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether a block is eligible to be tinted. Reads the {@code biomepalette:tintable}
 * block tag and, when auto-detection is enabled, the block ids a player has reported.
 * Also exposes the {@code biomepalette:inherits_tint} block tag.
 */
public final class TintableBlocks {
	public static final class_6862<class_2248> TINTABLE = class_6862.method_40092(class_7924.field_41254, BiomePalette.id("tintable"));
	public static final class_6862<class_2248> INHERITS_TINT = class_6862.method_40092(class_7924.field_41254, BiomePalette.id("inherits_tint"));

	/** Block ids reported per player. */
	private static final Map<UUID, Set<class_2960>> REPORTED = new ConcurrentHashMap<>();

	private TintableBlocks() {}

	public static void setReported(UUID player, Set<class_2960> ids) {
		// Replaces any earlier set for this player instead of merging. Set.copyOf keeps an
		// unmodifiable snapshot, so later changes to the caller's set have no effect; a null set
		// or a null id throws.
		REPORTED.put(player, Set.copyOf(ids));
	}

	public static void clearReported(UUID player) {
		REPORTED.remove(player);
	}

	public static Set<class_2960> reportedFor(@Nullable UUID player) {
		if (player == null) return Collections.emptySet();
		return REPORTED.getOrDefault(player, Collections.emptySet());
	}

	/** Whether {@code state} can be recolored. */
	public static boolean canTint(class_2680 state, @Nullable UUID player) {
		class_2248 block = state.method_26204();
		if (block == BPBlocks.TINTING_TABLE.get()) return false; // never tint the tinting table itself
		class_2960 id = class_7923.field_41175.method_10221(block);
		// The blacklist and the next check run before the tag test, so they override the tintable
		// tag. Entries must match the id's string form exactly.
		if (BPConfig.CONFIG.blacklist.get().contains(id.toString())) return false;
		if (block instanceof class_2343 && !BPConfig.CONFIG.allowBlockEntities.get().booleanValue()) return false;
		if (state.method_26164(TINTABLE)) return true;
		// A null or unknown player has no reported ids, so only the tag can allow tinting for
		// them.
		return BPConfig.CONFIG.autoDetectTintedBlocks.get().booleanValue() && reportedFor(player).contains(id);
	}
}
