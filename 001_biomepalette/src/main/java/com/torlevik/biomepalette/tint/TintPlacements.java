package com.torlevik.biomepalette.tint;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Positions marked as just tinted; the marks are cleared at the end of each tick.
 */
public final class TintPlacements {

	private static final Set<BlockPos> JUST_TINTED = ConcurrentHashMap.newKeySet();

	private TintPlacements() {}

	public static void mark(BlockPos pos) {
		// Stored as an immutable copy so that a reused mutable position cannot change the stored
		// mark.
		JUST_TINTED.add(pos.immutable());
	}

	/** Returns true (and clears the mark) if {@code pos} was marked this tick. */
	public static boolean consume(BlockPos pos) {
		// Removal makes each mark usable once. A second call for the same position returns false.
		return JUST_TINTED.remove(pos);
	}

	public static void endTick() {
		if (!JUST_TINTED.isEmpty()) JUST_TINTED.clear();
	}
}
