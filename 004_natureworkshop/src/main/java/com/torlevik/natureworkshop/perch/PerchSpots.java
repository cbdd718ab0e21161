package com.torlevik.natureworkshop.perch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Per-level registry of perch spots, the claims animals hold on them, and spots that were shooed.
 */
public final class PerchSpots {
    private PerchSpots() {}

    /** The settings of a perch block, copied from its block entity. A value of 99999 means unlimited. */
    public record Spot(boolean bats, Set<class_2960> who, int range, int stayMin, int stayMax, int rest) { }

    /**
     * Weak level keys let an unloaded level and its spots be dropped without explicit cleanup.
     */
    private static final Map<class_1937, Map<class_2338, Spot>> SPOTS = new WeakHashMap<>();
    private static final Map<class_1937, Map<class_2338, UUID>> TAKEN = new WeakHashMap<>();

    static void add(class_1937 level, class_2338 pos, PerchBlockEntity be) {
        // Set.copyOf throws on a null entry in who and folds duplicates; the copy cannot be
        // changed later through the block entity.
        SPOTS.computeIfAbsent(level, l -> new HashMap<>()).put(pos.method_10062(), new Spot(
                be.forBats(), Set.copyOf(be.who()), be.range(), be.stayMin(), be.stayMax(), be.rest()));
    }

    static void remove(class_1937 level, class_2338 pos) {
        Map<class_2338, Spot> in = SPOTS.get(level);
        if (in != null) {
            in.remove(pos);
        }
        Map<class_2338, UUID> taken = TAKEN.get(level);
        if (taken != null) {
            // The claim goes with the spot; a shooed entry for the position stays until it
            // expires.
            taken.remove(pos);
        }
    }

    @Nullable
    public static Spot spot(class_1937 level, class_2338 pos) {
        Map<class_2338, Spot> in = SPOTS.get(level);
        return in == null ? null : in.get(pos);
    }

    /** Whether any spot of the given kind in this level accepts this animal. */
    public static boolean anyFor(class_1937 level, class_1297 animal, boolean bats) {
        Map<class_2338, Spot> in = SPOTS.get(level);
        if (in == null || in.isEmpty()) {
            return false;
        }
        class_2960 id = class_7923.field_41177.method_10221(animal.method_5864());
        for (Spot s : in.values()) {
            if (s.bats() == bats && s.who().contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest free spot within range that accepts this animal, or null. Birds claim the spot
     * they get; bats never claim one.
     */
    @Nullable
    public static class_2338 claimNear(class_1937 level, class_1297 animal, boolean bats) {
        return claimNear(level, animal, bats, p -> true);
    }

    /** Same, with an extra test every candidate spot has to pass. */
    public static class_2338 claimNear(class_1937 level, class_1297 animal, boolean bats,
                                       Predicate<class_2338> room) {
        Map<class_2338, Spot> in = SPOTS.get(level);
        if (in == null || in.isEmpty()) {
            return null;
        }
        class_2960 id = class_7923.field_41177.method_10221(animal.method_5864());
        // Creates the claim map on first use, even for bats, which never write to it.
        Map<class_2338, UUID> taken = TAKEN.computeIfAbsent(level, l -> new HashMap<>());
        class_2338 from = animal.method_24515();
        List<class_2338> near = new ArrayList<>();
        for (Map.Entry<class_2338, Spot> e : in.entrySet()) {
            Spot s = e.getValue();
            if (s.bats() != bats || !s.who().contains(id)) {
                continue;
            }
            UUID by = taken.get(e.getKey());
            // For birds, skip spots claimed by another animal that is still alive.
            if (!bats && by != null && !by.equals(animal.method_5667()) && stillHere(level, by)) {
                continue;
            }
            // Compared as squares: range 8 admits spots up to 64 in squared distance from the
            // animal's block.
            if (e.getKey().method_10262(from) <= (double) s.range() * s.range()) {
                near.add(e.getKey());
            }
        }
        // Nearest first, so the first spot passing the room test and the occupancy check wins.
        near.sort(Comparator.comparingDouble(p -> p.method_10262(from)));
        for (class_2338 p : near) {
            if (!room.test(p)) {
                continue;
            }
            // Birds only: skip a perch another living entity is already sitting on.
            if (!bats && !level.method_8390(class_1309.class, new class_238(
                    p.method_10263() + 0.15, p.method_10264() + 0.625 - 0.05,
                    p.method_10260() + 0.15, p.method_10263() + 0.85,
                    p.method_10264() + 0.625 + 0.6, p.method_10260() + 0.85),
                    e -> e != animal).isEmpty()) {
                continue;
            }
            if (!bats) {
                // The claim is taken only once every check has passed, so a skipped candidate is
                // never claimed.
                taken.put(p, animal.method_5667());
            }
            return p;
        }
        return null;
    }

    /** A claim only binds while its holder is loaded and alive. */
    private static boolean stillHere(class_1937 level, UUID who) {
        // On a non-server level this is always false, so claims never bind there.
        class_1297 e = level instanceof class_3218 server ? server.method_14190(who) : null;
        return e != null && e.method_5805();
    }

    public static boolean isSpot(class_1937 level, class_2338 pos) {
        return spot(level, pos) != null;
    }

    /** Shooed spots and the game time until which they stay off-limits. */
    private static final java.util.Map<class_1937, java.util.Map<class_2338, Long>> SHOOED
            = new java.util.WeakHashMap<>();

    /** Keeps animals off this spot for the next 40 ticks. */
    public static void shoo(class_1937 level, class_2338 pos) {
        SHOOED.computeIfAbsent(level, l -> new java.util.HashMap<>())
                .put(pos.method_10062(), level.method_8510() + 40);
    }

    public static boolean shooed(class_1937 level, class_2338 pos) {
        java.util.Map<class_2338, Long> in = SHOOED.get(level);
        if (in == null) {
            return false;
        }
        Long until = in.get(pos);
        if (until == null) {
            return false;
        }
        // Expiry is strict: at exactly the stored time the spot is still shooed. Expired entries
        // are only removed here, when looked up.
        if (until < level.method_8510()) {
            in.remove(pos);
            return false;
        }
        return true;
    }

    public static void release(class_1937 level, class_2338 pos, UUID who) {
        Map<class_2338, UUID> taken = TAKEN.get(level);
        // Only the current holder's UUID frees the claim, so a mob whose claim was taken over
        // cannot free another's.
        if (taken != null && who.equals(taken.get(pos))) {
            taken.remove(pos);
        }
    }
}
