package com.torlevik.natureworkshop.keeper;

import com.torlevik.natureworkshop.mixin.MobGoalsAccessor;
import com.torlevik.natureworkshop.platform.EntityTicks;
import com.torlevik.terrariums.platform.PersistentData;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1335;
import net.minecraft.class_1352;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_4135;

import org.jetbrains.annotations.Nullable;

/**
 * A per-animal height limit. The limit is kept in the animal's
 * {@link PersistentData}; a clipped mob that is not riding anything has its
 * movement targets held below the limit, is pushed down when it rises above
 * it, and is put back at the limit when it gets far above it.
 */
public final class Clipping {
    private Clipping() {}

    public static void register() {
        EntityTicks.afterTick(Clipping::onTick);
    }

    /** Null when the animal is not clipped. */
    @Nullable
    public static Integer limit(class_1297 e) {
        // The key is checked first because a missing int reads as 0, which would look like a limit
        // of 0.
        return PersistentData.of(e).method_10545(LIMIT) ? PersistentData.of(e).method_10550(LIMIT) : null;
    }

    public static void set(class_1297 e, @Nullable Integer y) {
        // Every set also clears "terrariums:clipped", so LIMIT alone marks a clipped animal.
        PersistentData.of(e).method_10551("terrariums:clipped");
        if (y == null) {
            PersistentData.of(e).method_10551(LIMIT);
        } else {
            PersistentData.of(e).method_10569(LIMIT, y);
        }
    }

    static void openChart(class_3222 player, class_1309 target) {
        class_2487 data = new class_2487();
        data.method_10582("Kind", "clip");
        data.method_10569("Entity", target.method_5628());
        Integer limit = limit(target);
        data.method_10556("Free", limit == null);
        // An unclipped mob shows a suggestion 8 above its block Y; a mob at y 64.7 shows 72.
        data.method_10569("Y", limit == null ? (int) Math.floor(target.method_23318()) + 8 : limit);
        data.method_10569("Ground", player.method_31478());
        Keepers.open(player, data);
    }

    static void edit(class_3222 player, class_2487 data) {
        class_1308 animal = Keepers.animal(player, data.method_10550("Entity"));
        if (animal == null) return;
        // The chosen Y is clamped to the level's height range; a Y above the top becomes the top.
        int floor = animal.method_37908().method_31607();
        int ceiling = animal.method_37908().method_31600();
        set(animal, data.method_10577("Free")
                ? null : Math.max(floor, Math.min(ceiling, data.method_10550("Y"))));
    }

    /**
     * Called before a clipped mob moves: a wanted position above the limit is
     * lowered to just under it. A mob that keeps wanting to go up while it is
     * already under the spot, or while it barely moves, has its movement goals
     * stopped after a few such moves and is sent a little onward below the
     * limit.
     */
    private static final Map<class_1308, Integer> UNDER
            = new WeakHashMap<>();

    /**
     * This is skipped on the client and for riders. The counts live in a weak-keyed map, so
     * entries for mobs that are no longer referenced go away without being removed.
     */
    public static void beforeMove(class_1308 mob) {
        if (mob.method_37908().field_9236 || mob.method_5765()) return;
        Integer clipped = limit(mob);
        if (clipped == null) return;
        // The wanted Y is kept half a block under the limit; a limit of 80 gives 79.5.
        double top = clipped - 0.5;
        class_1335 move = mob.method_5962();
        // Nothing is done when the move control has no wanted position.
        if (!move.method_6241()) return;
        if (move.method_6235() <= top) {
            UNDER.remove(mob);
            return;
        }
        double dx = move.method_6236() - mob.method_23317();
        double dz = move.method_6237() - mob.method_23321();
        class_243 going = mob.method_18798();
        // right under its target yet still wanting up, or not going anywhere
        // at all: both count towards giving up on that target
        boolean under = dx * dx + dz * dz < 1.5 * 1.5 && mob.method_23318() > top - 1.5;
        // 0.0004 is 0.02 squared, so a horizontal speed below 0.02 per tick counts as held.
        boolean held = going.field_1352 * going.field_1352 + going.field_1350 * going.field_1350 < 0.0004;
        if (!(under || held)) {
            UNDER.remove(mob);
        } else if (UNDER.merge(mob, 1, Integer::sum) > 4) {
            UNDER.remove(mob);
            // stop every running goal that drives movement, then the
            // navigation itself
            ((MobGoalsAccessor) mob)
                    .natureworkshop$goals().method_35115().stream()
                    .filter(g -> g.method_19056()
                            && g.method_6271().contains(class_1352.class_4134.field_18405))
                    .toList()
                    .forEach(class_4135::method_6270);
            mob.method_5942().method_6340();
            // The new target lies 8 ticks ahead along the current horizontal velocity, one block
            // under top, at the old speed.
            move.method_6239(mob.method_23317() + mob.method_18798().field_1352 * 8, top - 1,
                    mob.method_23321() + mob.method_18798().field_1350 * 8, move.method_6242());
            return;
        }
        // Otherwise the horizontal target is kept and only its height is lowered to top.
        move.method_6239(move.method_6236(), top, move.method_6237(),
                move.method_6242());
    }

    private static void onTick(class_1297 tickedEntity) {
        class_1297 e = tickedEntity;
        if (e.method_37908().field_9236 || !(e instanceof class_1308 mob) || mob.method_5765()) return;
        Integer clipped = limit(mob);
        if (clipped == null) return;
        double limit = clipped;

        // 1. Rewrite any navigation aim that goes beyond the plane so the
        // mob isn't pathing into the sky.
        class_2338 target = mob.method_5942().method_6355();
        // This runs only on every 10th tick of age, so the path is not rebuilt each tick.
        if (target != null && target.method_10264() > limit && mob.field_6012 % 10 == 0) {
            // The new aim is the middle of the target's column, one block under the limit, at
            // speed 1.0.
            mob.method_5942().method_6337(
                    target.method_10263() + 0.5, limit - 1, target.method_10260() + 0.5, 1.0);
        }

        // 2. Clamp the live position: if it drifts above the plane, set
        // a gentle downward velocity so it settles back down. Close to the
        // plane, upward velocity is dropped.
        class_243 v = mob.method_18798();
        // With a limit of 80: at 80.6 the mob falls at least 0.1 per tick, at 83.1 it is put back
        // at 80, and between 79.4 and 80.5 any rising is stopped.
        if (mob.method_23318() > limit + 0.5) {
            mob.method_18800(v.field_1352, Math.min(v.field_1351, -0.1), v.field_1350);
            if (mob.method_23318() > limit + 3.0) {
                // hard cap: too high, drop directly to the plane.
                mob.method_5808(mob.method_23317(), limit, mob.method_23321(),
                        mob.method_36454(), mob.method_36455());
            }
        } else if (mob.method_23318() > limit - 0.6 && v.field_1351 > 0) {
            mob.method_18800(v.field_1352, 0.0, v.field_1350);
        }
    }

    private static final String LIMIT = "terrariums:clipped_y";
}
