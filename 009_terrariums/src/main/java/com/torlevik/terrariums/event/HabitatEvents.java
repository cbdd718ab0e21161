package com.torlevik.terrariums.event;

import com.mojang.logging.LogUtils;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.TerrariumsConfig;
import com.torlevik.terrariums.TerrariumsMod;
import com.torlevik.terrariums.habitat.HabitatManager;
import com.torlevik.terrariums.habitat.PlayerResync;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Rules of the habitat dimension. The care flags of each habitat slot protect mobs from drowning
 * and drying out (flag 1) and from other mobs (flag 2), and keep players' air topped up (flag 4).
 * The habitat clock is held paused at noon. Holding sneak, or {@link #leave}, takes a player back
 * to where they entered.
 */
@EventBusSubscriber(modid = "terrariums")
public class HabitatEvents {
    /** Ticks of held sneak before the player leaves the habitat; a notice shows at tick 10. */
    private static final int EXIT_SNEAK_TICKS = 40;

    /** Consecutive sneak ticks per player, for the exit hold. */
    private static final Map<UUID, Integer> SNEAK_TIMERS = new HashMap<>();

    @SubscribeEvent
    public static void onLivingAttack(LivingIncomingDamageEvent event) {
        // Players are never covered by these rules. Their air is handled in onPlayerTick instead.
        if (event.getEntity() instanceof Player) return;
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        if (!level.dimension().equals(TerrariumsMod.HABITAT_DIM)) {
            return;
        }
        DamageSource source = event.getSource();
        // Damage types tagged as bypassing invulnerability always go through, whatever the care
        // flags.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }

        // The care flags are read at the victim's position.
        int care = careAt(level, event.getEntity().blockPosition());

        // drowning or drying out is cancelled in slots with the water care flag
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypes.DRY_OUT)) {
            // This returns even when the flag is unset, so drowning in a slot with only the gentle
            // flag is not cancelled.
            if ((care & 1) != 0) {
                event.setCanceled(true);
            }
            return;
        }

        // in slots with the gentle care flag, damage from anything but a player is cancelled
        if (source.getEntity() instanceof Player) {
            return;
        }
        // Sources with no causing entity, such as fall or fire, are cancelled here too, because
        // only player-caused damage is exempt.
        if ((care & 2) != 0) {
            event.setCanceled(true);
        }
    }

    /** In slots with the gentle care flag, mobs may not target anything but players. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Clearing a target (null) and targeting players are always allowed.
        if (event.getNewAboutToBeSetTarget() == null || event.getNewAboutToBeSetTarget() instanceof Player) {
            return;
        }
        if (!(event.getEntity().level() instanceof ServerLevel level)
                || !level.dimension().equals(TerrariumsMod.HABITAT_DIM)) {
            return;
        }
        // The care flags are read at the position of the mob that is choosing a target.
        if ((careAt(level, event.getEntity().blockPosition()) & 2) != 0) {
            event.setCanceled(true);
        }
    }

    /** Care flags of the habitat slot containing {@code pos}. */
    private static int careAt(ServerLevel level, BlockPos pos) {
        return HabitatManager.get(level.getServer()).careOf(HabitatManager.idAt(pos));
    }

    /**
     * Releases the chunk tickets of every allocated habitat slot at startup; live tanks claim
     * theirs again.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            ServerLevel habitat = HabitatManager.habitatLevel(event.getServer());
            long slots = HabitatManager.get(event.getServer()).allocatedCount();
            // Slots are walked as ids 0 to allocatedCount - 1.
            for (long id = 0; id < slots; id++) {
                HabitatManager.releaseArea(habitat, HabitatManager.originOf(id));
            }
            LogUtils.getLogger().info("Terrariums: released chunk tickets for {} habitat slots; live tanks will reclaim theirs", slots);
        } catch (Exception e) {
            // A failure is only logged, and server startup continues.
            LogUtils.getLogger().warn("Terrariums: could not clear habitat chunk tickets", e);
        }
    }

    /** The habitat's clock and the time it is held at. */
    private static final ResourceKey<WorldClock> HABITAT_CLOCK = ResourceKey.create(Registries.WORLD_CLOCK,
            Identifier.fromNamespaceAndPath("terrariums", "habitat"));
    /**
     * In a 24000-tick day that starts at sunrise, 6000 is noon.
     */
    private static final long HABITAT_NOON = 6000L;

    @SubscribeEvent
    public static void onServerTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.dimension().equals(TerrariumsMod.HABITAT_DIM)) return;
        // keep the habitat clock paused at noon, touching it only when it has drifted
        level.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).get(HABITAT_CLOCK).ifPresent(clock -> {
            ServerClockManager clocks = level.getServer().clockManager();
            ServerClockManager.ServerClockInstance now = clocks.getInstance(clock);
            // The clock is written only on drift, not on every tick.
            if (now.totalTicks() != HABITAT_NOON) {
                clocks.setTotalTicks(clock, HABITAT_NOON);
            }
            if (!now.isPaused()) {
                clocks.setPaused(clock, true);
            }
        });
    }
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.level().dimension().equals(TerrariumsMod.HABITAT_DIM)) return;

        // slots with the air care flag keep the player's air full
        if (player.getAirSupply() < player.getMaxAirSupply()
                && (careAt(player.level(), player.blockPosition()) & 4) != 0) {
            player.setAirSupply(player.getMaxAirSupply());
        }

        // Clearing the timer means re-enabling the setting starts the count from zero.
        if (TerrariumsConfig.sneakToLeaveDisabled()) { SNEAK_TIMERS.remove(player.getUUID()); return; }
        // Any tick without sneak resets the count, so the hold must be unbroken.
        if (!player.isShiftKeyDown()) { SNEAK_TIMERS.remove(player.getUUID()); return; }
        // The first sneak tick stores 1.
        int t = SNEAK_TIMERS.merge(player.getUUID(), 1, Integer::sum);
        // The notice shows once, at 10 ticks, which is half a second at 20 ticks per second.
        if (t == 10) Notices.tell(player, Component.translatable("message.terrariums.exit_hold"), true);
        // 40 ticks is a two-second hold at 20 ticks per second.
        if (t >= EXIT_SNEAK_TICKS) {
            // The timer is removed before leaving, so the next hold starts from zero.
            SNEAK_TIMERS.remove(player.getUUID());
            exitHabitat(player);
        }
    }

    /**
     * Takes the player out of the habitat on request, independent of the sneak setting. Returns
     * whether the player was in the habitat.
     */
    public static boolean leave(ServerPlayer player) {
        if (!player.level().dimension().equals(TerrariumsMod.HABITAT_DIM)) return false;
        // A partly held sneak is cleared so it does not carry over to a later visit.
        SNEAK_TIMERS.remove(player.getUUID());
        exitHabitat(player);
        return true;
    }

    /**
     * Sends the player to the most recently pushed return position, or to the overworld spawn if
     * there is none or its dimension is missing, and pops that entry.
     */
    private static void exitHabitat(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData()
                .getCompoundOrEmpty("PlayerPersisted");
        ListTag stack = persisted.getListOrEmpty("TerrariumsReturns");
        // without a return stack, fall back to the single return entry
        CompoundTag ret = stack.isEmpty()
                ? persisted.getCompoundOrEmpty("TerrariumsReturn")
                : stack.getCompoundOrEmpty(stack.size() - 1);
        // The pop changes only the local list. It is saved when written back below.
        if (!stack.isEmpty()) stack.remove(stack.size() - 1);

        ServerLevel surface = null;
        double x = 0, y = 0, z = 0;
        float yaw = player.getYRot(), pitch = player.getXRot();
        if (!ret.isEmpty()) {
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                    Identifier.tryParse(ret.getStringOr("Dim", "")));
            // An unknown dimension gives null, which falls through to the overworld spawn.
            surface = player.level().getServer().getLevel(dim);
            x = ret.getDoubleOr("X", 0.0);
            y = ret.getDoubleOr("Y", 0.0);
            z = ret.getDoubleOr("Z", 0.0);
            yaw = ret.getFloatOr("Yaw", 0.0f);
            pitch = ret.getFloatOr("Pitch", 0.0f);
        }
        // This is also reached when no return entry exists at all.
        if (surface == null) {
            // fall back to the overworld's respawn point
            surface = player.level().getServer().overworld();
            BlockPos spawn = surface.getRespawnData().globalPos().pos();
            // The player is centred on the block and stands on top of it. For example, spawn (10,
            // 64, -3) gives (10.5, 65, -2.5).
            x = spawn.getX() + 0.5;
            y = spawn.getY() + 1.0;
            z = spawn.getZ() + 0.5;
        }
        // restore the habitat id of the place returned to, if it was itself a habitat
        if (ret.contains("Habitat")) persisted.putLong("TerrariumsHabitatId", ret.getLongOr("Habitat", 0L));
        else persisted.remove("TerrariumsHabitatId");

        // store the popped stack and keep the single return entry in step with its top
        persisted.put("TerrariumsReturns", stack);
        // The single return entry mirrors the new top of the stack. It is removed once the stack
        // is empty.
        if (stack.isEmpty()) persisted.remove("TerrariumsReturn");
        else persisted.put("TerrariumsReturn", stack.getCompoundOrEmpty(stack.size() - 1));
        // The tag is written back, so the changes persist even when it was absent and an empty one
        // was returned.
        player.getPersistentData().put("PlayerPersisted", persisted);

        player.teleportTo(surface, x, y, z, Set.of(), yaw, pitch, true);
        // Player state is resynced only after the teleport has moved the player.
        PlayerResync.afterTeleport(player);
        Notices.tell(player, Component.translatable("message.terrariums.exited"), true);
    }
}
