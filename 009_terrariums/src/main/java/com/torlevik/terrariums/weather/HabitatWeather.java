package com.torlevik.terrariums.weather;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.core.Vec3i;

/**
 * The weather of a habitat, its setting ranges, and the deterministic lightning
 * schedule derived from the habitat id and schedule cycle.
 */
public enum HabitatWeather {
	CLEAR("terrariums:clear"),
	RAIN("terrariums:rain"),
	SNOW("terrariums:snow"),
	THUNDERSTORM("terrariums:thunderstorm");

	/** Default seconds between strikes, and the intervals that may be chosen. */
	public static final int DEFAULT_LIGHTNING_SECONDS = 20;
	public static final int[] LIGHTNING_STEPS = { 2, 5, 10, 20, 30, 45, 60, 90, 120 };

	/** Density as a percentage, and the allowed range. */
	public static final int DENSITY_MIN = 25, DENSITY_MAX = 300, DENSITY_STEP = 25, DEFAULT_DENSITY = 100;

	/** Size as a percentage, and the allowed range. */
	public static final int SIZE_MIN = 25, SIZE_MAX = 200, SIZE_STEP = 25, DEFAULT_SIZE = 100;

	/** How many ticks a bolt stays on screen. */
	public static final int FLASH_TICKS = 14;

	public static int clampSize(int percent) {
		// Rounds to the nearest step, then clamps, e.g. 110 gives 100, 10 gives 25 and 37.5 rounds
		// up to 50.
		int s = Math.round(percent / (float) SIZE_STEP) * SIZE_STEP;
		return Math.max(SIZE_MIN, Math.min(SIZE_MAX, s));
	}

	public static int clampDensity(int percent) {
		int s = Math.round(percent / (float) DENSITY_STEP) * DENSITY_STEP;
		return Math.max(DENSITY_MIN, Math.min(DENSITY_MAX, s));
	}

	private final String id;

	HabitatWeather(String id) {
		this.id = id;
	}

	/** The {@code terrariums:} id of this weather. */
	public String id() {
		return id;
	}

	/** GUI label key. */
	public String translationKey() {
		return "weather.terrariums." + id.substring(id.indexOf(':') + 1);
	}

	public boolean precipitates() {
		return this != CLEAR;
	}

	public boolean snows() {
		return this == SNOW;
	}

	public boolean thunders() {
		return this == THUNDERSTORM;
	}

	/**
	 * An unknown or empty id falls back to CLEAR.
	 */
	public static HabitatWeather byId(String id) {
		for (HabitatWeather w : values())
			if (w.id.equals(id)) return w;
		return CLEAR;
	}

	/** Snaps an interval to the nearest listed step. */
	public static int clampLightningSeconds(int seconds) {
		// Only a strictly nearer step replaces the current one, so ties keep the lower step. For
		// example, 15 gives 10, and zero or negative input gives 2.
		int best = LIGHTNING_STEPS[0];
		for (int s : LIGHTNING_STEPS)
			if (Math.abs(s - seconds) < Math.abs(best - seconds))
				best = s;
		return best;
	}

	/**
	 * The game time at which a habitat's bolt fires in the given cycle, derived only
	 * from the habitat id and the cycle.
	 */
	public static long strikeTime(long habitatId, long cycle, int lightningSeconds) {
		// A cycle spans its interval in ticks, e.g. 20 seconds is 400 ticks. Its strike falls at a
		// hashed offset inside [cycle*span, (cycle+1)*span).
		long span = (long) clampLightningSeconds(lightningSeconds) * SharedConstants.TICKS_PER_SECOND;
		// Scaling the cycle before the xor gives neighbouring cycles unrelated offsets.
		long h = mix(habitatId ^ (cycle * -7046029254386353131L));
		return cycle * span + Math.floorMod(h, span);
	}

	/** The cycle whose bolt struck within the last FLASH_TICKS ticks, checking the
	 * current and previous cycle, or Long.MIN_VALUE if neither did. */
	public static long activeStrikeCycle(long habitatId, long gameTime, int lightningSeconds) {
		long span = (long) clampLightningSeconds(lightningSeconds) * SharedConstants.TICKS_PER_SECOND;
		long cycle = Math.floorDiv(gameTime, span);
		// The shortest span, 2 seconds, is longer than FLASH_TICKS, so only the current or
		// previous cycle's bolt can still be showing.
		for (long c = cycle; c >= cycle - 1; c--) {
			long age = gameTime - strikeTime(habitatId, c, lightningSeconds);
			if (age >= 0 && age < FLASH_TICKS) return c;
		}
		return Long.MIN_VALUE;
	}

	/**
	 * Whether a bolt is lit {@code age} ticks after it strikes; it flickers off
	 * briefly at tick 3 and ticks 7 to 8.
	 */
	public static boolean strikeVisible(float age) {
		// Lit at ages [0, 3), [4, 7) and [9, 14).
		return age >= 0f && age < FLASH_TICKS
				&& (age < 3f || (age >= 4f && age < 7f) || age >= 9f);
	}

	/** The members with no member directly above, sorted by y, then x, then z. */
	public static List<Vec3i> topMembers(Collection<Vec3i> members) {
		// Duplicates collapse here, and the sort fixes the order, so the same members always give
		// the same index below.
		Set<Vec3i> all = new HashSet<>(members);
		List<Vec3i> tops = new ArrayList<>();
		for (Vec3i m : all)
			if (!all.contains(new Vec3i(m.getX(), m.getY() + 1, m.getZ())))
				tops.add(m);
		tops.sort(Comparator.comparingInt(Vec3i::getY).thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ));
		return tops;
	}

	/** The top member a strike lands on in the given cycle, or Vec3i.ZERO when there
	 * are no members. */
	public static Vec3i strikeMember(long habitatId, long cycle, Collection<Vec3i> members) {
		List<Vec3i> tops = topMembers(members);
		if (tops.isEmpty()) return Vec3i.ZERO;
		// floorMod keeps the index non-negative when the hash is negative.
		int idx = Math.floorMod(mix(habitatId + cycle * 31L), tops.size());
		return tops.get(idx);
	}

	/** A per-habitat pick of a footprint coordinate, in [1, size-2] for sizes of at
	 * least 3. Salts separate the axes. */
	public static int strikeCoordinate(long habitatId, long cycle, int size, long salt) {
		// For sizes below 3 the interior is 1, so the result is always 1. Size 16 gives 1 to 14.
		int interior = Math.max(1, size - 2);
		return 1 + Math.floorMod(mix(habitatId ^ (cycle * salt) ^ salt), interior);
	}

	/** splitmix64 finalizer -- the deterministic scatter behind every per-habitat roll. */
	private static long mix(long z) {
		// Pure and deterministic, so every side computes the same schedule from the same id and
		// cycle.
		z = (z ^ (z >>> 30)) * -4658895280553007687L;
		z = (z ^ (z >>> 27)) * -7723592293110705685L;
		return z ^ (z >>> 31);
	}
}
