package com.torlevik.natureworkshop.perch;

import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.perch.client.PerchClient;
import com.torlevik.natureworkshop.platform.EntityTicks;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1355;
import net.minecraft.class_1420;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1820;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Wires the perch into the world: perching AI on mobs, bat roosting, player
 *  interaction, and propagation of settings across connected perches. */
public final class PerchEvents {
    private PerchEvents() {}

    public static void register() {
        // Every mob that loads gets a perching goal; the join handler skips anything that is not a
        // class_1314.
        ServerEntityEvents.ENTITY_LOAD.register((e, w) -> onJoin(e));
        EntityTicks.afterTick(PerchEvents::onTick);
        UseBlockCallback.EVENT.register((p, w, h, r) -> onUse(p, w, h, r.method_17777()));

        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((be, w) -> {
            if (be instanceof PerchBlockEntity perch) perch.onLoad();
        });
        ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((be, w) -> {
            if (be instanceof PerchBlockEntity perch) perch.onChunkUnloaded();
        });
    }

    /** Entity type tag of birds that perch. */
    public static final net.minecraft.class_6862<class_1299<?>> PERCHING_BIRDS =
            net.minecraft.class_6862.method_40092(net.minecraft.class_7924.field_41266, NatureWorkshop.id("perching_birds"));

    private static java.lang.reflect.Field goals;

    private static void onJoin(class_1297 joined) {
        if (!(joined instanceof class_1314 mob)) return;
        class_1355 selector = goalsOf(mob);
        // A null selector means the reflective lookup failed, and the mob is left without the goal
        // rather than failing the load.
        if (selector != null) selector.method_6277(2, new PerchGoal(mob));
    }

    /** Looks up the mob's goal selector field under its known names, falling back to
     *  the first field of the goal selector's type. */
    private static class_1355 goalsOf(class_1308 mob) {
        try {
            // The found field is cached in a static, so the name and type search runs only until
            // it first succeeds.
            if (goals == null) {
                for (String name : new String[]{"goalSelector", "f_21345_", "field_6201"}) {
                    try {
                        goals = class_1308.class.getDeclaredField(name);
                        break;
                    } catch (NoSuchFieldException ignored) {
                    }
                }
                if (goals == null) {
                    for (java.lang.reflect.Field f : class_1308.class.getDeclaredFields()) {
                        if (f.getType() == class_1355.class) {
                            goals = f;
                            break;
                        }
                    }
                }
                if (goals == null) return null;
                goals.setAccessible(true);
            }
            // Any reflection failure, including one on this read, yields null instead of throwing
            // into the entity load.
            return (class_1355) goals.get(mob);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** A bat in homing flight: its crevice, its quarter of it, and ticks spent flying there. */
    private record Homing(class_2338 crevice, int quarter, int[] ticks) {}

    /** Bats in homing flight, weak-keyed so unloaded bats drop out. */
    private static final Map<class_1420, Homing> HOMING = new WeakHashMap<>();
    private static final Map<class_1420, int[]> HANGING = new WeakHashMap<>();
    private static final Map<class_1420, Long> AWAY = new WeakHashMap<>();
    /** Where each bat last roosted. */
    private static final Map<class_1420, class_2338> ROOST = new WeakHashMap<>();
    /** Distance from its roost past which a flying bat is steered back. */
    private static final double ROAM = 20.0;
    /** Distance within which a bat may return to its remembered roost. */
    private static final double HOMEWARD = 64.0;

    private static void onTick(class_1297 tickedEntity) {
        if (!(tickedEntity instanceof class_1420 bat) || bat.method_37908().method_8608()) return;

        // already hanging: count down the stay, or leave once woken
        int[] left = HANGING.get(bat);
        if (left != null) {
            // A bat no longer in the state reported by method_6450 has been woken, so it leaves at
            // once and its rest period starts.
            if (!bat.method_6450()) {
                HANGING.remove(bat);
                leave(bat);
            } else if (--left[0] <= 0) {
                bat.method_6449(false);
                HANGING.remove(bat);
                leave(bat);
            }
            return;
        }

        long now = bat.method_37908().method_8510();
        Long away = AWAY.get(bat);
        boolean keepingAway = away != null && now < away;

        // hanging in a crevice without a timer: every 40 ticks start one
        if (bat.method_6450() && bat.method_37908().method_8320(bat.method_24515()).method_26204() instanceof CreviceBlock) {
            // A bat still in its rest period is not allowed to settle in a crevice.
            if (keepingAway) {
                bat.method_6449(false);
                return;
            }
            // The tick counter is offset per bat, so bats reach this 40-tick check on different
            // ticks.
            if ((bat.field_6012 + bat.method_5628()) % 40 == 0) {
                PerchSpots.Spot here = PerchSpots.spot(bat.method_37908(), bat.method_24515());
                if (here != null) {
                    HANGING.put(bat, new int[]{stayTicks(bat, here)});
                    roosts(bat, bat.method_24515());
                }
                return;
            }
        }

        // flying: a bat that strays too far from its remembered roost is steered back
        Homing home = HOMING.get(bat);
        if (home == null) {
            class_2338 roost = ROOST.get(bat);
            if (roost != null && !bat.method_6450() && (bat.field_6012 + bat.method_5628()) % 10 == 0
                    && horizontal(bat, roost) > ROAM * ROAM) {
                aim(bat, near(bat, roost));
            }
            // Only a flying bat on its 40-tick beat, and then only one time in five, looks for a
            // crevice.
            if (bat.method_6450() || (bat.field_6012 + bat.method_5628()) % 40 != 0 || bat.method_6051().method_43048(5) != 0) return;
            if (keepingAway) return;
            AWAY.remove(bat);
            // claim a nearby crevice with a free quarter, else fall back to the remembered roost
            class_2338 crevice = PerchSpots.anyFor(bat.method_37908(), bat, true)
                    ? PerchSpots.claimNear(bat.method_37908(), bat, true,
                    p -> freeQuarter(bat.method_37908(), p, bat) >= 0)
                    : null;
            // The remembered roost is used only if it is within 64 blocks, still accepts bats and
            // has a free quarter.
            if (crevice == null && roost != null && horizontal(bat, roost) <= HOMEWARD * HOMEWARD) {
                PerchSpots.Spot spot = PerchSpots.spot(bat.method_37908(), roost);
                if (spot != null && spot.bats() && freeQuarter(bat.method_37908(), roost, bat) >= 0) {
                    crevice = roost;
                }
            }
            if (crevice == null) return;
            // HOMING has not changed since the claim's predicate ran, so a quarter is still free
            // here and this call returns 0 to 3.
            home = new Homing(crevice, freeQuarter(bat.method_37908(), crevice, bat), new int[1]);
            HOMING.put(bat, home);
        }

        class_2338 target = home.crevice();
        PerchSpots.Spot spot = PerchSpots.spot(bat.method_37908(), target);
        // give up after 30 seconds of homing
        if (spot == null || bat.method_6450() || ++home.ticks()[0] > 20*30) {
            HOMING.remove(bat);
            if (!bat.method_6450()) AWAY.put(bat, now + 200); // a bat that loses its way waits a while
            return;
        }

        int quarter = home.quarter();
        // Bit 0 of the quarter picks the x half and bit 1 the z half, at .3 or .7. Quarter 3 hangs
        // at x+.7, z+.7. The y value puts the bat's top at the crevice block's top.
        class_243 hang = new class_243(target.method_10263() + ((quarter & 1) == 0 ? .3 : .7),
                target.method_10264() + 1.0 - bat.method_17682(), target.method_10260() + ((quarter & 2) == 0 ? .3 : .7));
        // close enough: snap into the quarter and hang
        class_243 to = hang.method_1020(bat.method_19538());
        // Within .45 blocks the bat is placed exactly on the hang point with zero velocity.
        if (to.method_1027() < .45 * .45) {
            bat.method_33574(hang);
            bat.method_18799(class_243.field_1353);
            bat.method_6449(true);
            HOMING.remove(bat);
            HANGING.put(bat, new int[]{stayTicks(bat, spot)});
            roosts(bat, target);
        } else if (to.method_1027() > 2.5 * 2.5) {
            // far: let the bat's own flight carry it below the crevice
            aim(bat, target.method_10074());
        } else {
            // near: also blend the velocity toward the hang point
            aim(bat, target.method_10074());
            class_243 v = bat.method_18798();
            // The wanted speed is half the distance plus .04, capped at .25. At 0.3 blocks that is
            // 0.19, and at 1 block it is the cap.
            class_243 want = to.method_1029().method_1021(Math.min(0.25, to.method_1033() * 0.5 + 0.04));
            // Each tick the velocity moves 35% of the way toward the wanted velocity, so the
            // approach stays smooth.
            bat.method_18799(v.method_1019(want.method_1020(v).method_1021(0.35)));
        }
    }

    /** Remembers the crevice as this bat's roost and makes the bat persistent. */
    private static void roosts(class_1420 bat, class_2338 crevice) {
        ROOST.put(bat, crevice.method_10062());
        bat.method_5971();
    }

    private static double horizontal(class_1420 bat, class_2338 at) {
        // The distance is measured to the block centre, and it is squared to match the squared
        // limits.
        double dx = bat.method_23317() - (at.method_10263() + .5);
        double dz = bat.method_23321() - (at.method_10260() + .5);
        return dx * dx + dz * dz;
    }

    /** A random spot within 6 blocks of {@code roost} horizontally and 2 to 4 blocks below it. */
    private static class_2338 near(class_1420 bat, class_2338 roost) {
        return roost.method_10069(
                bat.method_6051().method_43048(13) - 6,
                -2 - bat.method_6051().method_43048(3),
                bat.method_6051().method_43048(13) - 6);
    }

    /** Summarizes the state of bats within 48 blocks of {@code at}, for debugging. */
    public static String debugBats(net.minecraft.class_1937 level, class_2338 at) {
        StringBuilder out = new StringBuilder();
        int hanging = 0, homing = 0, away = 0, flying = 0;
        for (class_1420 bat : level.method_18467(class_1420.class, new net.minecraft.class_238(at).method_1014(48))) {
            boolean inCrevice = bat.method_6450() && level.method_8320(bat.method_24515()).method_26204() instanceof CreviceBlock;
            Long until = AWAY.get(bat);
            String state = inCrevice ? "hanging"
                    : HOMING.containsKey(bat) ? "homing"
                    : until != null && level.method_8510() < until ? "away"
                    : bat.method_6450() ? "roosting" : "flying";
            switch (state) {
                case "hanging" -> hanging++;
                case "homing" -> homing++;
                case "away" -> away++;
                default -> flying++;
            }
            out.append(String.format(" [%d %s %.1f,%.1f,%.1f]", bat.method_5628(), state, bat.method_23317(), bat.method_23318(), bat.method_23321()));
        }
        return "hanging=" + hanging + " homing=" + homing + " away=" + away + " other=" + flying + out;
    }

    /** A random quarter of the crevice not taken by another homing or hanging bat,
     *  or -1 when all four are taken. */
    private static int freeQuarter(net.minecraft.class_1937 level, class_2338 crevice, class_1420 bat) {
        // One bit per quarter: homing bats reserve the quarter they were given, hanging bats the
        // quarter they occupy.
        int used = 0;
        for (var e : HOMING.entrySet()) {
            if (e.getKey() != bat && e.getValue().crevice().equals(crevice))
                used |= 1 << e.getValue().quarter();
        }
        for (class_1420 other : level.method_8390(class_1420.class, new net.minecraft.class_238(crevice),
                b -> b != bat && b.method_6450())) {
            // hanging bats block the quarter they're actually in
            double fx = other.method_23317() - crevice.method_10263();
            double fz = other.method_23321() - crevice.method_10260();
            used |= 1 << ((fx < .5 ? 0 : 1) | (fz < .5 ? 0 : 2));
        }
        // With used = 0b0101, two quarters are free. A pick of 1 skips quarter 1 and returns 3.
        int free = 4 - Integer.bitCount(used & 0xF);
        if (free <= 0) return -1;
        int pick = bat.method_6051().method_43048(free);
        for (int q = 0; q < 4; q++) {
            if ((used & (1 << q)) == 0 && pick-- == 0) return q;
        }
        return -1;
    }

    /** Ticks a bat stays hanging: a random number of seconds between the spot's
     *  minimum and maximum, capped at a minute; a minimum of 99999 or more means forever. */
    private static int stayTicks(class_1420 bat, PerchSpots.Spot spot) {
        // Both bounds are clamped to 1200 before scaling, and max is never below min, so the
        // random bound is at least 1. stayMin 5 and stayMax 10 give 100 to 200 ticks.
        int min = Math.min(spot.stayMin(), 60 * 20);
        int max = Math.max(min, Math.min(spot.stayMax(), 60 * 20));
        // The forever check uses the unclamped stayMin.
        return spot.stayMin() >= 99999 ? Integer.MAX_VALUE : 20 * (min + bat.method_6051().method_43048(max - min + 1));
    }

    /** Starts a bat's rest period away from crevices and sends it 8 to 16 blocks off. */
    private static void leave(class_1420 bat) {
        class_2338 at = bat.method_24515();
        PerchSpots.Spot spot = PerchSpots.spot(bat.method_37908(), at);
        int rest = spot == null ? 30 : spot.rest();
        // With rest 30, the bat keeps away for 600 ticks plus a random 0 to 319 ticks. The random
        // part always spans at least 200 ticks.
        AWAY.put(bat, bat.method_37908().method_8510() + 20L * rest
                + bat.method_6051().method_43048(20 * Math.max(10, rest / 2 + 1)));
        double angle = bat.method_6051().method_43058() * Math.PI * 2;
        double dist = 8 + bat.method_6051().method_43058() * 8;
        // The target is 1 to 3 blocks below the current position, in a random direction.
        aim(bat, at.method_10069((int) Math.round(Math.cos(angle) * dist),
                -1 - bat.method_6051().method_43048(3),
                (int) Math.round(Math.sin(angle) * dist)));
    }

    private static java.lang.reflect.Field batTarget;
    private static boolean batTargetLooked;

    /** Steers a bat by setting its non-static block position field, found by type
     *  through reflection; does nothing if no such field is found. */
    private static void aim(class_1420 bat, class_2338 spot) {
        try {
            if (!batTargetLooked) {
                // The flag is set before searching, so a failed search is not repeated on every
                // call.
                batTargetLooked = true;
                for (java.lang.reflect.Field f : class_1420.class.getDeclaredFields()) {
                    // There is no break, so if several non-static position fields exist, the last
                    // one declared is used.
                    if (f.getType() == class_2338.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        batTarget = f;
                    }
                }
            }
            if (batTarget != null) batTarget.set(bat, spot);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static net.minecraft.class_1269 onUse(class_1657 player, class_1937 level, net.minecraft.class_1268 hand, class_2338 pos) {
        // Only perch block entities are handled; everything else passes to other handlers.
        if (!(level.method_8321(pos) instanceof PerchBlockEntity perch)) return net.minecraft.class_1269.field_5811;
        // bat perches take no interaction
        if (perch.forBats()) return net.minecraft.class_1269.field_5811;
        class_1799 held = player.method_5998(hand);
        if (held.method_7960()) {
            // an empty hand opens the settings screen on the client
            if (level.field_9236) PerchClient.open(pos);
            return net.minecraft.class_1269.field_5812;
        }
        // shears strip the leaves; leaf blocks clothe the perch; other good blocks set the bark
        boolean branch = !perch.forBats();
        if (branch && held.method_7909() instanceof class_1820) {
            // World changes happen only when field_9236 is false.
            if (!level.field_9236) perch.setLeaves(null);
        } else if (branch && held.method_7909() instanceof class_1747 item) {
            class_2680 block = item.method_7711().method_9564();
            if (block.method_26164(net.minecraft.class_3481.field_15503)) {
                if (!level.field_9236)
                    perch.setLeaves(block.method_28498(class_2397.field_11200)
                            ? block.method_11657(class_2397.field_11200, true) : block);
            } else {
                // Branch blocks are refused as bark.
                if (item.method_7711() instanceof BranchBlock) return net.minecraft.class_1269.field_5811;
                if (!Perches.goodBark(block)) return net.minecraft.class_1269.field_5811;
                if (!level.field_9236)
                    for (PerchBlockEntity piece : network(level, pos)) piece.setBark(block);
            }
        } else {
            return net.minecraft.class_1269.field_5811;
        }
        return net.minecraft.class_1269.field_5812;
    }

    /** All perches connected to {@code pos} through blocks of the same type, at most 512. */
    public static Set<PerchBlockEntity> network(class_1937 level, class_2338 pos) {
        Set<PerchBlockEntity> out = new LinkedHashSet<>();
        Set<class_2338> seen = new HashSet<>();
        ArrayDeque<class_2338> todo = new ArrayDeque<>();
        todo.add(pos);
        // A position is marked seen when it is queued, so no block is visited twice.
        seen.add(pos);
        class_2248 kind = level.method_8320(pos).method_26204();
        // The cap is checked before each visit, so the result never exceeds 512 perches. A start
        // position without a perch gives an empty set.
        while (!todo.isEmpty() && out.size() < 512) {
            class_2338 at = todo.poll();
            if (!(level.method_8321(at) instanceof PerchBlockEntity be)) continue;
            out.add(be);
            for (class_2350 d : class_2350.values()) {
                class_2338 next = at.method_10093(d);
                // Only neighbours of the starting block's type are followed. A same-type block
                // without a perch is skipped and does not extend the search.
                if (seen.add(next) && level.method_8320(next).method_26204() == kind) todo.add(next);
            }
        }
        return out;
    }

    /** Broadcast a settings change across the perch's whole connected network. */
    public static void apply(class_3222 player, class_2338 pos, Set<class_2960> who, int range, int stayMin, int stayMax) {
        // The squared distance to the block centre must be at most 100, so requests from more than
        // 10 blocks away are ignored.
        if (player.method_5707(class_243.method_24953(pos)) > 100) return;
        for (PerchBlockEntity piece : network(player.method_37908(), pos))
            piece.setSettings(who, range, stayMin, stayMax);
    }

    /** Broadcast the rest delay across the perch's network. */
    public static void rest(class_3222 player, class_2338 pos, int seconds) {
        if (player.method_5707(class_243.method_24953(pos)) > 100) return;
        for (PerchBlockEntity piece : network(player.method_37908(), pos)) piece.setRest(seconds);
    }

    /** Clothe or strip an entire connected perch network (see {@link Perches#leavesFor}). */
    public static void leaves(class_3222 player, class_2338 pos, boolean on) {
        if (player.method_5707(class_243.method_24953(pos)) > 100) return;
        for (PerchBlockEntity piece : network(player.method_37908(), pos))
            piece.setLeaves(on ? Perches.leavesFor(piece.bark()) : null);
    }

    /** Shoo the bats off every perch in the network. */
    public static void shoo(class_3222 player, class_2338 pos) {
        if (player.method_5707(class_243.method_24953(pos)) > 100) return;
        for (PerchBlockEntity piece : network(player.method_37908(), pos))
            PerchSpots.shoo(player.method_37908(), piece.method_11016());
    }
}
