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

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Every perch spot per level by position, along with who has claimed each one and which were recently shooed. Keyed weakly by level so
 * unloaded levels do not accumulate.
 */
public final class PerchSpots {

    private PerchSpots() {
    }

    public record Spot(boolean bats, Set<Identifier> who, int range, int stayMin, int stayMax, int rest) {
    }

    /**
     * Weak level keys only; the inner maps hold positions strongly until a spot is removed.
     */
    private static final Map<Level, Map<BlockPos, Spot>> SPOTS = new WeakHashMap<>();
    private static final Map<Level, Map<BlockPos, UUID>> TAKEN = new WeakHashMap<>();

    static void add(Level level, BlockPos pos, PerchBlockEntity be) {
        // The position is made immutable so a mutable key cannot change its hash. The Spot is a
        // snapshot, so later block entity changes apply only after add is called again.
        SPOTS.computeIfAbsent(level, l -> new HashMap<>()).put(pos.immutable(),
                new Spot(be.forBats(), Set.copyOf(be.who()), be.range(), be.stayMin(), be.stayMax(), be.rest()));
    }

    static void remove(Level level, BlockPos pos) {
        Map<BlockPos, Spot> in = SPOTS.get(level);
        if (in != null) {
            in.remove(pos);
        }
        // Removing a spot also drops any claim on it.
        Map<BlockPos, UUID> taken = TAKEN.get(level);
        if (taken != null) {
            taken.remove(pos);
        }
    }

    @Nullable
    public static Spot spot(Level level, BlockPos pos) {
        Map<BlockPos, Spot> in = SPOTS.get(level);
        return in == null ? null : in.get(pos);
    }

    /**
     * Is there any perch this creature could possibly use? The goal asks before it picks; {@link #claimNear} then looks from the creature's own
     * position.
     */
    public static boolean anyFor(Level level, Entity animal, boolean bats) {
        Map<BlockPos, Spot> in = SPOTS.get(level);
        if (in == null || in.isEmpty()) {
            return false;
        }
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType());
        for (Spot s : in.values()) {
            // Range and claims are ignored here, so this can be true while claimNear still returns
            // null.
            if (s.bats() == bats && s.who().contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest free perch in range that this creature may use; claimed for it unless it is a bat spot.
     */
    @Nullable
    public static BlockPos claimNear(Level level, Entity animal, boolean bats) {
        return claimNear(level, animal, bats, p -> true);
    }

    /**
     * As above, limited to positions the given predicate accepts.
     */
    public static BlockPos claimNear(Level level, Entity animal, boolean bats, Predicate<BlockPos> room) {
        Map<BlockPos, Spot> in = SPOTS.get(level);
        if (in == null || in.isEmpty()) {
            return null;
        }
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType());
        Map<BlockPos, UUID> taken = TAKEN.computeIfAbsent(level, l -> new HashMap<>());
        BlockPos best = null;
        BlockPos from = animal.blockPosition();
        // Candidates in range, tried nearest first.
        List<BlockPos> near = new ArrayList<>();
        for (Map.Entry<BlockPos, Spot> e : in.entrySet()) {
            Spot s = e.getValue();
            if (s.bats() != bats || !s.who().contains(id)) {
                continue;
            }
            UUID by = taken.get(e.getKey());
            // Bats may share a spot; other creatures skip spots claimed by someone else still around.
            if (!bats && by != null && !by.equals(animal.getUUID()) && stillHere(level, by)) {
                continue;
            }
            // Squared block distance, e.g. range 16 allows distSqr up to 256.
            if (e.getKey().distSqr(from) <= (double) s.range() * s.range()) {
                near.add(e.getKey());
            }
        }
        near.sort(Comparator.comparingDouble(spotPos -> spotPos.distSqr(from)));
        for (BlockPos p : near) {
            if (!room.test(p)) {
                continue;
            }
            if (!bats) {
                // Skip seats some other living entity is already occupying.
                if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(
                        p.getX() + 0.15, p.getY() + 0.625 - 0.05, p.getZ() + 0.15,
                        p.getX() + 0.85, p.getY() + 0.625 + 0.6, p.getZ() + 0.85),
                        e -> e != animal).isEmpty()) {
                    continue;
                }
            }
            best = p;
            break;
        }
        if (best != null && !bats) {
            // Bat claims are never recorded. This put also replaces a stale claim.
            taken.put(best, animal.getUUID());
        }
        return best;
    }

    /** Whether the claiming entity is still loaded and alive. */
    private static boolean stillHere(Level level, UUID who) {
        Entity e = level instanceof ServerLevel server ? server.getEntity(who) : null;
        return e != null && e.isAlive();
    }

    public static boolean isSpot(Level level, BlockPos pos) {
        return spot(level, pos) != null;
    }

    // Recently shooed perches, with the game time until which they stay off-limits.
    private static final Map<Level, Map<BlockPos, Long>> SHOOED = new WeakHashMap<>();

    public static void shoo(Level level, BlockPos pos) {
        // The spot stays off-limits for 40 ticks (two seconds).
        SHOOED.computeIfAbsent(level, l -> new HashMap<>()).put(pos.immutable(), level.getGameTime() + 40);
    }

    public static boolean shooed(Level level, BlockPos pos) {
        Map<BlockPos, Long> in = SHOOED.get(level);
        if (in == null) {
            return false;
        }
        Long until = in.get(pos);
        if (until == null) {
            return false;
        }
        // Still shooed at the tick equal to until. Expired entries are removed only when someone
        // asks.
        if (until < level.getGameTime()) {
            in.remove(pos);
            return false;
        }
        return true;
    }

    public static void release(Level level, BlockPos pos, UUID who) {
        Map<BlockPos, UUID> taken = TAKEN.get(level);
        // Only the current holder can free a claim, so a mob whose claim was replaced cannot free
        // someone else's.
        if (taken != null && who.equals(taken.get(pos))) {
            taken.remove(pos);
        }
    }
}
