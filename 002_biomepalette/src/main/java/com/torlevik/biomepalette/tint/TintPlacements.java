package com.torlevik.biomepalette.tint;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;

/**
 * Positions of freshly tinted placements: each is flagged with {@link #mark}, consumed once with
 * {@link #consume}, and any leftovers are dropped at the end of the tick.
 */
public final class TintPlacements {

    /** Positions flagged during the current tick. */
    private static final Set<class_2338> JUST_TINTED = ConcurrentHashMap.newKeySet();

    private TintPlacements() {
    }

    public static void mark(class_2338 pos) {
        // Stored via method_10062. consume matches by position equality.
        JUST_TINTED.add(pos.method_10062());
    }

    /** Returns true once per marked position, then forgets it. */
    public static boolean consume(class_2338 pos) {
        // True only for the first call after a mark; later calls return false until the position
        // is marked again.
        return JUST_TINTED.remove(pos);
    }

    /** Drops any flags that were not consumed this tick. */
    public static void endTick() {
        // Must run every tick, or a leftover flag would make consume succeed for a later,
        // unrelated placement.
        if (!JUST_TINTED.isEmpty()) {
            JUST_TINTED.clear();
        }
    }
}
