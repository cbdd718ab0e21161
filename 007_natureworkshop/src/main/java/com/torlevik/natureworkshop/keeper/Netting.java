package com.torlevik.natureworkshop.keeper;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * A netted animal. While the net lasts a mob's navigation and target are cleared every tick, so
 * it stays where it was caught.
 *
 * Kept in a weak map and in the entity's persistent data: the map makes the lookup cheap, and
 * the data keeps the hold across reloads. The tracking hook tells players who start seeing the
 * animal later.
 */
@EventBusSubscriber(modid = "natureworkshop")
public final class Netting {
    /**
     * Persistent-data key. It holds the absolute game time at which the net ends, not a count of
     * remaining ticks.
     */
    private static final String NETTED = "terrariums:netted_until";
    /**
     * The net lasts 600 ticks, which is 30 seconds at the usual 20 ticks per second.
     */
    public static final int TICKS = 600;

    private Netting() {
    }

    /**
     * Maps each netted entity to the game time its net ends. Weak keys let an entity that is no
     * longer referenced drop out without a call to free().
     */
    private static final Map<Entity, Long> HELD = new WeakHashMap<>();

    /** True while the animal is in the net. */
    public static boolean netted(Entity e) {
        // netted() is checked for every living entity every tick, so an empty map returns early
        // without a lookup.
        return !HELD.isEmpty() && HELD.containsKey(e);
    }

    public static void net(LivingEntity animal) {
        // This is an absolute end time. Netted at game time 1000, the animal is held until 1600.
        long until = animal.level().getGameTime() + TICKS;
        HELD.put(animal, until);
        // Stored on the entity as well, so onJoin can restore the hold after a reload.
        animal.getPersistentData().putLong(NETTED, until);
        if (animal instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
        tell(animal, TICKS);
    }

    public static void free(LivingEntity animal) {
        HELD.remove(animal);
        animal.getPersistentData().remove(NETTED);
        tell(animal, 0);
    }

    /** Sends the animal's net state to clients; 0 ticks means freed. */
    private static void tell(Entity animal, int ticks) {
        CompoundTag data = new CompoundTag();
        data.putString("Kind", "netted");
        data.putInt("Entity", animal.getId());
        data.putInt("Ticks", ticks);

        Keepers.openAll(animal, data);
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        // The map is only used on the server here. Clients ask clientNetted instead.
        if (e.level().isClientSide() || !(e instanceof LivingEntity animal) || !netted(animal)) {
            return;
        }
        // HELD.get cannot be null here because netted() passed just above. A dead animal is freed
        // at once rather than waiting out the net.
        if (animal.level().getGameTime() >= HELD.get(animal) || !animal.isAlive()) {
            free(animal);
            animal.level().playSound(null, animal.getX(), animal.getY(), animal.getZ(),
                    SoundEvents.WOOL_BREAK, SoundSource.NEUTRAL, 0.6f, 1.3f);
            return;
        }
        // Still held: stop movement and targeting, and let it fall if it was floating.
        if (animal instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
            mob.setJumping(false);
            mob.resetFallDistance();
            if (mob.isNoGravity()) {
                mob.setNoGravity(false);
            }
        }
    }

    /** Restores a saved hold on load; one that has already run out is cleared. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity animal)) {
            return;
        }
        if (!animal.getPersistentData().contains(NETTED)) {
            return;
        }
        // A missing or zero value is never later than the current game time, so it falls to the
        // clearing branch.
        long until = animal.getPersistentData().getLongOr(NETTED, 0L);
        if (until > animal.level().getGameTime()) {
            HELD.put(animal, until);
        } else {
            // A hold that ran out while unloaded is dropped, so it is not checked again on the
            // next load.
            animal.getPersistentData().remove(NETTED);
        }
    }

    /** A player starting to track a netted animal is told how long the net has left. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof LivingEntity animal) || !netted(animal)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            CompoundTag data = new CompoundTag();
            data.putString("Kind", "netted");
            data.putInt("Entity", animal.getId());
            // Sends the remaining ticks, not the end time. At 1250 with an end of 1600, this sends
            // 350, which stays within TICKS.
            data.putInt("Ticks", (int) (HELD.get(animal) - animal.level().getGameTime()));
            Keepers.open(player, data);
        }
    }

    /**
     * Answers false until client code replaces it. Interaction checks on the client go through
     * this.
     */
    public static Predicate<Entity> clientNetted = e -> false;

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // The interact event fires once per hand, so only the main hand is handled to avoid
        // freeing twice.
        if (!(event.getTarget() instanceof LivingEntity animal)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (event.getLevel().isClientSide() ? !clientNetted.test(animal) : !netted(animal)) {
            return;
        }
        // Only an empty hand or a net gun cuts the net; any other item keeps its own use.
        ItemStack held = event.getItemStack();
        if (!held.isEmpty() && !(held.getItem() instanceof NetGunItem)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel server)) {
            // Client side: only consume the interaction.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        free(animal);

        // Players in creative mode get no string back.
        if (!event.getEntity().getAbilities().instabuild) {
            ItemStack string = new ItemStack(Items.STRING);
            // If the inventory is full, the string is dropped at the player instead.
            if (!event.getEntity().getInventory().add(string)) {
                event.getEntity().drop(string, false);
            }
        }
        server.playSound(null, animal.getX(), animal.getY(), animal.getZ(),
                SoundEvents.WOOL_BREAK, SoundSource.PLAYERS, 0.8f, 1.2f);
        server.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.STRING),
                animal.getX(), animal.getY() + animal.getBbHeight() * 0.6, animal.getZ(),
                12, animal.getBbWidth() * 0.4, animal.getBbHeight() * 0.3, animal.getBbWidth() * 0.4, 0.05);

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
