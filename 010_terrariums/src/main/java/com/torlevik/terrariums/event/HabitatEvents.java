package com.torlevik.terrariums.event;

import com.mojang.logging.LogUtils;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.TerrariumsConfig;
import com.torlevik.terrariums.TerrariumsMod;
import com.torlevik.terrariums.habitat.HabitatManager;
import com.torlevik.terrariums.habitat.PlayerResync;
import com.torlevik.terrariums.platform.PersistentData;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Habitat-dimension event handling: damage and targeting rules by care, the fixed habitat clock,
 * air refill and hold-to-exit for players, and release of habitat chunk tickets at server start.
 */
public class HabitatEvents {
    /** Consecutive sneaking ticks per player inside the habitat. */
    private static final java.util.Map<UUID, Integer> SNEAK_TIMERS = new java.util.HashMap<>();
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.clock.WorldClock> HABITAT_CLOCK =
        net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.WORLD_CLOCK,
            net.minecraft.resources.Identifier.fromNamespaceAndPath("terrariums", "habitat"));
    /**
     * Noon in the 24000-tick day.
     */
    private static final long HABITAT_NOON = 6000L;

    public static void register() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> allowDamage(entity, source));
        ServerLifecycleEvents.SERVER_STARTED.register(HabitatEvents::onServerStarted);
        ServerTickEvents.END_LEVEL_TICK.register(HabitatEvents::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Loops over a snapshot, so a change to the player list while handlers run cannot
            // disturb the iteration.
            for (var player : java.util.List.copyOf(server.getPlayerList().getPlayers())) {
                onPlayerTick(player);
            }
        });
    }

    /**
     * Inside the habitat: drowning and drying out are blocked where care bit 1 is set; other
     * damage is blocked where care bit 2 is set unless a player dealt it. Players and damage
     * that bypasses invulnerability always pass.
     */
    private static boolean allowDamage(LivingEntity entity, net.minecraft.world.damagesource.DamageSource source) {
        if (entity instanceof net.minecraft.world.entity.player.Player) return true; // players never stopped
        if (!(entity.level() instanceof net.minecraft.server.level.ServerLevel level)
                || !level.dimension().equals(com.torlevik.terrariums.TerrariumsMod.HABITAT_DIM)) return true;
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return true; // void must still hurt
        // Care bits: 1 blocks drowning and drying out, 2 blocks other damage and mob-on-mob
        // targeting, 4 refills player air. Care 3 sets both protections.
        int care = careAt(level, entity.blockPosition());
        if (source.is(net.minecraft.world.damagesource.DamageTypes.DROWN)
                || source.is(net.minecraft.world.damagesource.DamageTypes.DRY_OUT))
            return (care & 1) == 0;
        if (source.getEntity() instanceof net.minecraft.world.entity.player.Player) return true; // retaliation
        return (care & 2) == 0;
    }

    /** Whether the entity may target a non-player: not inside the habitat where care bit 2 is set. */
    public static boolean mayTarget(LivingEntity entity, @Nullable LivingEntity target) {
        // Only targeting of non-players is ever refused. A null target or a player target always
        // passes.
        if (target == null || target instanceof net.minecraft.world.entity.player.Player) return true;
        if (!(entity.level() instanceof net.minecraft.server.level.ServerLevel level)
                || !level.dimension().equals(com.torlevik.terrariums.TerrariumsMod.HABITAT_DIM)) return true;
        return (careAt(level, entity.blockPosition()) & 2) == 0;
    }

    private static int careAt(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
        // Care is looked up by the habitat slot that owns the position.
        return HabitatManager.get(level.getServer()).careOf(HabitatManager.idAt(pos));
    }

    private static void onServerStarted(MinecraftServer server) {
        try {
            var level = HabitatManager.habitatLevel(server);
            long n = HabitatManager.get(server).allocatedCount();
            // Every allocated slot from 0 to n-1 is released, including those still in use.
            for (long id = 0; id < n; id++) {
                HabitatManager.releaseArea(level, HabitatManager.originOf(id));
            }
            LogUtils.getLogger().info("Terrariums: released chunk tickets for {} habitat slots; live tanks will reclaim theirs", n);
        } catch (Exception e) {
            // A failure is only logged, so server start carries on.
            LogUtils.getLogger().warn("Terrariums: could not clear habitat chunk tickets", e);
        }
    }

    private static void onServerTick(ServerLevel level) {
        if (!level.dimension().equals(TerrariumsMod.HABITAT_DIM)) return;
        var clockRegistry = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_CLOCK);
        clockRegistry.get(HABITAT_CLOCK).ifPresent(clock -> {
            var manager = level.getServer().clockManager();
            var inst = manager.getInstance(clock);
            // Hold the habitat clock paused at noon, writing only when something changed.
            if (inst.totalTicks() != HABITAT_NOON) manager.setTotalTicks(clock, HABITAT_NOON);
            if (!inst.isPaused()) manager.setPaused(clock, true);
        });
    }

    private static void onPlayerTick(ServerPlayer player) {
        if (!player.level().dimension().equals(TerrariumsMod.HABITAT_DIM)) return;
        // Care bit 4 refills the player's air.
        if (player.getAirSupply() < player.getMaxAirSupply()
                && (careAt(player.level(), player.blockPosition()) & 4) != 0) {
            player.setAirSupply(player.getMaxAirSupply());
        }
        // Holding shift exits after 40 ticks; a short tap does not.
        if (TerrariumsConfig.sneakToLeaveDisabled()) {
            // The timer is cleared every tick while disabled, so enabling the option mid-hold
            // starts the count from zero.
            SNEAK_TIMERS.remove(player.getUUID());
            return;
        }
        if (!player.isShiftKeyDown()) {
            SNEAK_TIMERS.remove(player.getUUID());
            return;
        }
        // Counts consecutive sneaking ticks, starting at 1. At 20 ticks a second the notice comes
        // after 0.5 s and the exit after 2 s.
        int t = SNEAK_TIMERS.merge(player.getUUID(), 1, Integer::sum);
        if (t == 10) Notices.tell(player, Component.translatable("message.terrariums.exit_hold"), true);
        if (t >= 40) {
            // Cleared first, so returning to the habitat needs a fresh hold.
            SNEAK_TIMERS.remove(player.getUUID());
            exitHabitat(player);
        }
    }

    /**
     * Leaves the habitat immediately when the player is in it. Returns whether anything happened.
     */
    public static boolean leave(ServerPlayer player) {
        if (!player.level().dimension().equals(TerrariumsMod.HABITAT_DIM)) return false;
        SNEAK_TIMERS.remove(player.getUUID());
        exitHabitat(player);
        return true;
    }

    private static void exitHabitat(ServerPlayer player) {
        var d = PersistentData.of(player).getCompoundOrEmpty("PlayerPersisted");
        // Return stack: the most recent stashed position wins; without a stack, TerrariumsReturn is used.
        var returns = d.getListOrEmpty("TerrariumsReturns");
        // TerrariumsReturns is a stack whose top is popped. The single TerrariumsReturn entry is
        // read only when the stack is empty.
        var ret = returns.isEmpty() ? d.getCompoundOrEmpty("TerrariumsReturn")
            : returns.getCompoundOrEmpty(returns.size() - 1);
        if (!returns.isEmpty()) returns.remove(returns.size() - 1);
        net.minecraft.server.level.ServerLevel target = null;
        double x = 0, y = 0, z = 0;
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        if (!ret.isEmpty()) {
            var key = net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.Identifier.tryParse(ret.getStringOr("Dim", "")));
            // A dimension that is not loaded yields null, which selects the fallback below.
            target = player.level().getServer().getLevel(key);
            x = ret.getDoubleOr("X", 0.0);
            y = ret.getDoubleOr("Y", 0.0);
            z = ret.getDoubleOr("Z", 0.0);
            yaw = ret.getFloatOr("Yaw", 0.0F);
            pitch = ret.getFloatOr("Pitch", 0.0F);
        }
        // Fallback when there is no return point or its dimension is missing: the overworld respawn point.
        if (target == null) {
            target = player.level().getServer().overworld();
            var pos = target.getRespawnData().globalPos().pos();
            // Centre of the respawn block, one block up: (10,64,-3) gives (10.5,65,-2.5). With a
            // return point whose dimension is missing, yaw and pitch still come from that return
            // point.
            x = pos.getX() + 0.5; y = pos.getY() + 1.0; z = pos.getZ() + 0.5;
        }
        // Restore the enclosing habitat id stored in the return point, if any.
        if (ret.contains("Habitat")) {
            // With no Habitat key the id is removed, leaving the player outside any habitat.
            d.putLong("TerrariumsHabitatId", ret.getLongOr("Habitat", 0L));
        } else {
            d.remove("TerrariumsHabitatId");
        }
        d.put("TerrariumsReturns", returns);
        // TerrariumsReturn mirrors the new top of the stack. A lone TerrariumsReturn used without
        // a stack is consumed once here.
        if (returns.isEmpty()) d.remove("TerrariumsReturn");
        else d.put("TerrariumsReturn", returns.getCompoundOrEmpty(returns.size() - 1));
        PersistentData.of(player).put("PlayerPersisted", d);
        // An empty relative set makes the position and rotation absolute.
        player.teleportTo(target, x, y, z, java.util.Set.of(), yaw, pitch, true);
        PlayerResync.afterTeleport(player);
        Notices.tell(player, Component.translatable("message.terrariums.exited"), true);
    }

}
