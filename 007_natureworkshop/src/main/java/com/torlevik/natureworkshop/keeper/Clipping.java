/*
 * Caps how high a mob may go by storing a Y level in its persistent data. beforeMove pulls the
 * move control's wanted position under the cap. If the mob stays stuck there for several calls, it
 * stops the mob's movement goals and steers it elsewhere. The tick handler redirects navigation
 * targets above the cap and pushes or snaps the mob back down. openChart and edit follow the same
 * chart round trip as breeding, and edit clamps the chosen Y to the level's height range.
 */
package com.torlevik.natureworkshop.keeper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "natureworkshop")
public final class Clipping {

    private Clipping() {}

    /**
     * Absence of this key means the mob is not clipped.
     */
    private static final String CLIPPED = "terrariums:clipped_y";

    /**
     * Returns null when the key is missing, so "no cap" stays distinct from a cap of 0.
     */
    @Nullable
    public static Integer limit(Entity e) {
        return e.getPersistentData().contains(CLIPPED)
                ? e.getPersistentData().getIntOr(CLIPPED, 0)
                : null;
    }

    public static void set(Entity e, @Nullable Integer y) {
        // The separate key terrariums:clipped is always dropped, so only the Y key decides the
        // cap.
        e.getPersistentData().remove("terrariums:clipped");
        if (y == null) e.getPersistentData().remove(CLIPPED);
        else e.getPersistentData().putInt(CLIPPED, y);
    }

    static void openChart(ServerPlayer player, LivingEntity animal) {
        CompoundTag data = new CompoundTag();
        data.putString("Kind", "clip");
        data.putInt("Entity", animal.getId());
        Integer limit = limit(animal);
        data.putBoolean("Free", limit == null);
        // With no cap set, the chart proposes eight blocks above the mob's block Y; for example, a
        // mob at Y 64.7 gives 72.
        data.putInt("Y", limit != null ? limit : (int) Math.floor(animal.getY()) + 8);
        data.putInt("Ground", player.getBlockY());
        Keepers.open(player, data);
    }

    static void edit(ServerPlayer player, CompoundTag data) {
        Mob animal = Keepers.animal(player, data.getIntOr("Entity", 0));
        if (animal == null) return;
        // The clamp runs from the level's minimum Y to one above its maximum. If getMaxY is 319, a
        // requested 500 becomes 320. A missing Y reads 0 before the clamp.
        int floor = animal.level().getMinY();
        int ceiling = animal.level().getMaxY() + 1;
        set(animal, data.getBooleanOr("Free", false) ? null
                : Math.max(floor, Math.min(ceiling, data.getIntOr("Y", 0))));
    }

    /**
     * Keyed weakly by mob, so unloaded mobs do not keep entries. The value counts consecutive
     * calls in which the mob looked stuck under the cap.
     */
    private static final java.util.Map<Mob, Integer> UNDER = new java.util.WeakHashMap<>();

    // Keeps the move target below the clip height; a mob that stays stuck under it for a few
    // ticks drops its movement goals and is steered away below the limit.
    public static void beforeMove(Mob mob) {
        if (mob.level().isClientSide()) return;
        if (mob.isPassenger()) return;
        Integer clipped = limit(mob);
        if (clipped == null) return;
        // The wanted Y must stay half a block below the cap; a cap of 70 allows wanted Y up to
        // 69.5.
        double top = clipped - 0.5;
        net.minecraft.world.entity.ai.control.MoveControl move = mob.getMoveControl();
        if (!move.hasWanted()) return;
        if (move.getWantedY() <= top) {
            UNDER.remove(mob);
            return;
        }
        double dx = move.getWantedX() - mob.getX();
        double dz = move.getWantedZ() - mob.getZ();
        var going = mob.getDeltaMovement();
        // under means within 1.5 blocks horizontally of the target (2.25 is 1.5 squared) and
        // higher than 1.5 below top. held means horizontal speed below 0.02 per tick (4.0E-4 is
        // 0.02 squared).
        boolean under = dx * dx + dz * dz < 2.25 && mob.getY() > top - 1.5;
        boolean held = going.x * going.x + going.z * going.z < 4.0E-4;
        if (!under && !held) {
            UNDER.remove(mob);
        } else if (UNDER.merge(mob, 1, Integer::sum) > 4) {
            UNDER.remove(mob);
            mob.goalSelector.getAvailableGoals().stream()
                    .filter(g -> g.isRunning() && g.getFlags().contains(
                            net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE))
                    .toList().forEach(net.minecraft.world.entity.ai.goal.WrappedGoal::stop);
            mob.getNavigation().stop();
            // The new target lies eight ticks of current horizontal velocity ahead, one block
            // below top.
            move.setWantedPosition(mob.getX() + mob.getDeltaMovement().x * 8.0, top - 1.0,
                    mob.getZ() + mob.getDeltaMovement().z * 8.0, move.getSpeedModifier());
            return;
        }
        // In the normal case the horizontal target is kept and only its height is lowered to top.
        move.setWantedPosition(move.getWantedX(), top, move.getWantedZ(), move.getSpeedModifier());
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        if (e.level().isClientSide()) return;
        if (!(e instanceof Mob mob) || mob.isPassenger()) return;
        Integer clipped = limit(mob);
        if (clipped == null) return;
        double limit = clipped;
        var target = mob.getNavigation().getTargetPos();
        // Every 10 ticks, a navigation target above the cap is replaced by the centre of the same
        // column, one block under the cap.
        if (target != null && target.getY() > limit && mob.tickCount % 10 == 0)
            mob.getNavigation().moveTo(target.getX() + 0.5, limit - 1.0, target.getZ() + 0.5, 1.0);
        var v = mob.getDeltaMovement();
        // With a cap of 70, a mob at 70.8 gets downward velocity of at least 0.1, a mob at 74 is
        // snapped to 70, and a mob rising at 69.6 has its vertical speed zeroed.
        if (mob.getY() > limit + 0.5) {
            mob.setDeltaMovement(v.x, Math.min(v.y, -0.1), v.z);
            if (mob.getY() > limit + 3.0)
                mob.snapTo(mob.getX(), limit, mob.getZ(), mob.getYRot(), mob.getXRot());
        } else if (mob.getY() > limit - 0.6 && v.y > 0) {
            mob.setDeltaMovement(v.x, 0.0, v.z);
        }
    }
}
