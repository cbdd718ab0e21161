package com.torlevik.natureworkshop.keeper;

import com.torlevik.natureworkshop.platform.EntityTicks;
import com.torlevik.terrariums.platform.PersistentData;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Netting. A netted mob is held still for a while. The hold end lives in a map and in
 * the entity's persistent data, is enforced after each entity tick, and is sent to
 * watching players through Keepers.
 */
public final class Netting {
    private Netting() {}

    /** Persistent-data key for the game-time the net holds until. */
    private static final String NETTED = "terrariums:netted_until";
    
    /** Default hold length, 30 seconds. */
    public static final int TICKS = 600;

    public static void register() {
        EntityTicks.afterTick(Netting::onTick);
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> onJoin(e));
        EntityTrackingEvents.START_TRACKING.register(Netting::onStartTracking);
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> onInteract(player, level, hand, entity));
    }

    // --- public API -------------------------------------------------------

    /** Netted entities and the game-time their hold ends. */
    private static final Map<Entity, Long> HELD = new WeakHashMap<>();

    /** Whether this entity is currently netted. */
    public static boolean netted(Entity e) {
        // The isEmpty check skips the map lookup while nothing is netted. An entity counts as
        // netted until onTick frees it, even if its end time has already passed.
        return !HELD.isEmpty() && HELD.containsKey(e);
    }

    /** Net a mob for {@link #TICKS} ticks. */
    public static void net(LivingEntity animal) {
        // The end is an absolute game time. For example, netting at game time 1000 holds until
        // 1600.
        long until = animal.level().getGameTime() + TICKS;
        // The map drives the tick checks. The persistent-data copy lets onJoin restore the hold
        // after the entity is unloaded and loaded again.
        HELD.put(animal, until);
        PersistentData.of(animal).putLong(NETTED, until);

        // Only a Mob has navigation and a target. The mob stops at once instead of waiting for its
        // next tick.
        if (animal instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
        }
        // Clients receive ticks remaining, not the end time, and add them to their own game time.
        tell(animal, TICKS);
    }

    /** Release a netted mob early. */
    public static void free(LivingEntity animal) {
        HELD.remove(animal);
        PersistentData.of(animal).remove(NETTED);
        // Zero ticks makes clients drop the net.
        tell(animal, 0);
    }

    // --- sync ---------------------------------------------------------- 
    /**
     * Keepers: {@code {Kind:"netted", Entity:int, Ticks:int}} — Ticks is ticks remaining, 0 ends it.
     */
    private static void tell(Entity animal, int ticks) {
        CompoundTag data = new CompoundTag();
        data.putString("Kind", "netted");
        data.putInt("Entity", animal.getId());
        data.putInt("Ticks", ticks);
        Keepers.openAll(animal, data);
    }

    // --- the hold -----------------------------------------------------------------------------

    /** Holds a netted mob still, and frees it once the hold runs out or it dies. */
    private static void onTick(Entity tickedEntity) { 
        Entity e = tickedEntity;
        if (e.level().isClientSide()
                || !(e instanceof LivingEntity animal)
                || !netted(animal)) 
            return;

        // The hold ends when game time reaches the stored end, or earlier if the mob dies. The get
        // cannot return null here because netted passed above.
        if (animal.level().getGameTime() < HELD.get(animal) && animal.isAlive()) {
            if (animal instanceof Mob mob) {
                // These are reapplied every tick because the mob's own AI would otherwise start
                // moving or targeting again.
                mob.getNavigation().stop();
                mob.setTarget(null);
                mob.setJumping(false);
                // Fall distance is cleared every tick, so a netted mob takes no fall damage on
                // landing. Gravity is also switched back on, so it cannot float.
                mob.resetFallDistance();
                if (mob.isNoGravity()) mob.setNoGravity(false);
            }
        }
        else {
            // free also sends the zero-tick update to clients.
            free(animal);
            animal.level().playSound(null, animal.getX(), animal.getY(), animal.getZ(), SoundEvents.WOOL_BREAK, SoundSource.NEUTRAL, 0.6f, 1.3f);
        }
    }

    /**
     * On load, an unexpired hold is restored from persistent data; an expired mark is removed.
     **/
    private static void onJoin(Entity joined) {
        if (!(joined instanceof LivingEntity animal)) return;
        // Without a mark there is nothing to restore. The contains check keeps the fallback of 0
        // only for a mark that is not a long, and such a mark counts as expired.
        if (!PersistentData.of(animal).contains(NETTED)) return;

        long until = PersistentData.of(animal).getLongOr(NETTED, 0);
        // This uses "greater than" to match onTick, which frees the mob once game time is no
        // longer below the end.
        if (until > animal.level().getGameTime()) {
            HELD.put(animal, until);
        } else {
            PersistentData.of(animal).remove(NETTED);
        }
    }

    // --- tracking ----------------------------------------------------------------------------

    /** Tells a player who starts tracking a netted mob how long its hold has left. */
    private static void onStartTracking(Entity target, ServerPlayer player) {
        if (!(target instanceof LivingEntity animal) || !netted(animal)) return;

        CompoundTag data = new CompoundTag();
        data.putString("Kind", "netted");
        data.putInt("Entity", animal.getId());
        // For example, an end of 1600 at game time 1450 gives 150. A hold that has run out but has
        // not been freed yet gives 0 or less, which the client treats as a release.
        data.putInt("Ticks", (int) (HELD.get(animal) - animal.level().getGameTime()));
        Keepers.open(player, data);
    }

    // --- release by hand ---------------------------------------------------------------------

    /** Client-side netted check, replaced by the client view. */ 
    public static Predicate<Entity> clientNetted = e -> false;

    /**
     * Using an empty main hand or a net gun on a netted mob cuts it free. Outside creative
     * the player gets a string back, dropped if the inventory is full.
     **/
    private static InteractionResult onInteract(Player player, Level level, InteractionHand hand, Entity target) {
        // Only the main hand is handled, so one click is not processed once per hand.
        if (!(target instanceof LivingEntity animal) || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Each side checks its own view, so the client can return SUCCESS too and swing the arm
        // without a server round trip.
        if (level.isClientSide() ? !clientNetted.test(animal) : !netted(animal)) return InteractionResult.PASS;

        ItemStack held = player.getItemInHand(hand);
        if (!held.isEmpty() && !(held.getItem() instanceof NetGunItem)) return InteractionResult.PASS;

        // Only the server frees the mob and hands out string. The client just reports success.
        if (level instanceof ServerLevel server) {
            free(animal);
            if (!player.getAbilities().instabuild) {
                ItemStack string = new ItemStack(Items.STRING);
                // When add returns false, the string did not fit, so it is dropped at the player
                // instead.
                if (!player.getInventory().add(string)) {
                    player.drop(string, false, Prediction.SERVER_ONLY);
                }
            }
            server.playSound(null, animal.getX(), animal.getY(), animal.getZ(), SoundEvents.WOOL_BREAK, SoundSource.PLAYERS, 0.8f, 1.2f);
            server.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.STRING), animal.getX(), animal.getY() + animal.getBbHeight() * 0.6, animal.getZ(), 12, animal.getBbWidth() * 0.4, animal.getBbHeight() * 0.3, animal.getBbWidth() * 0.4, 0.05);
        }
        return InteractionResult.SUCCESS;
    }
}
