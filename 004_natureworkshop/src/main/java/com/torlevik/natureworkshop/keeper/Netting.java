package com.torlevik.natureworkshop.keeper;

import com.torlevik.natureworkshop.platform.EntityTicks;
import com.torlevik.terrariums.platform.PersistentData;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Netting. A net gun holds an animal down for a fixed time: a netted mob stops moving and forgets
 * its target until the net runs out. Clicking a netted animal with an empty hand or the net gun
 * cuts it free and gives the string back.
 *
 * <p>The server keeps the state; the release tick is stored in the entity's persistent data so it
 * survives a reload, and clients are told so they can draw the net.
 */
public final class Netting {
    private Netting() {
    }

    /** The persistent tag holding a netted animal's release tick, so the state survives a reload. */
    private static final String NETTED = "terrariums:netted_until";

    /** How long one net holds, about thirty seconds. */
    public static final int TICKS = 600;

    public static void register() {
        EntityTicks.afterTick(Netting::onTick);
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> onJoin(entity));
        EntityTrackingEvents.START_TRACKING.register(Netting::onStartTracking);
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> onInteract(player, level, hand,
                entity));
    }

    public static boolean netted(class_1297 e) {
        // The isEmpty check is only an early exit; the answer is the same without it.
        return !HELD.isEmpty() && HELD.containsKey(e);
    }

    /** Tie a mob down for the standard hold, over whatever held state it carried. */
    public static void net(class_1309 animal) {
        // The release tick is absolute level time, so a reload compares it against the same clock.
        // Netted at tick 1000, it lifts at 1600.
        long until = animal.method_37908().method_8510() + TICKS;
        // Netting a mob that is already held restarts the full 600 ticks rather than adding to
        // them.
        HELD.put(animal, until);
        // The tag is written together with HELD so that both always agree.
        PersistentData.of(animal).method_10544(NETTED, until);
        // Stop what it was doing.
        if (animal instanceof class_1308 mob) {
            mob.method_5942().method_6340();
            mob.method_5980(null);
        }
        tell(animal, TICKS);
    }

    /** Cut an animal free and tell the clients. */
    public static void free(class_1309 animal) {
        HELD.remove(animal);
        PersistentData.of(animal).method_10551(NETTED);
        tell(animal, 0);
    }

    /** Tell the clients to draw, or clear (zero ticks), the net on this animal. */
    private static void tell(class_1297 animal, int ticks) {
        class_2487 msg = new class_2487();
        msg.method_10582("Kind", "netted");
        msg.method_10569("Entity", animal.method_5628());
        msg.method_10569("Ticks", ticks);
        // A Ticks of zero tells clients to clear the net.
        Keepers.openAll(animal, msg);
    }

    private static void onTick(class_1297 tickedEntity) {
        class_1297 e = tickedEntity;
        // The state lives only on the server; client ticks and non-living entities are ignored.
        if (e.method_37908().field_9236 || !(e instanceof class_1309 animal)) return;
        if (!netted(animal)) return;

        // The net lifts at the release tick, or at once if the mob dies, so HELD never keeps a
        // dead mob.
        if (animal.method_37908().method_8510() >= HELD.get(animal) || !animal.method_5805()) {
            free(animal);
            animal.method_37908().method_43128(null, animal.method_23317(), animal.method_23318(),
                    animal.method_23321(), class_3417.field_14983, class_3419.field_15254, 0.6F, 1.3F);
            return;
        }

        // Keep it held: stop its path, target, jumping and movement, and let it fall.
        if (animal instanceof class_1308 mob) {
            // This is done every tick, not just in net, so whatever the mob picks up between ticks
            // is dropped again.
            mob.method_5942().method_6340();
            mob.method_5980(null);
            mob.method_6100(false);
            mob.method_38785();
            if (mob.method_5740()) mob.method_5875(false);
        }
    }

    /** Restore netted state when an entity loads; an expired one is cleared. */
    private static void onJoin(class_1297 joined) {
        if (!(joined instanceof class_1309 animal)) return;
        if (!PersistentData.of(animal).method_10545(NETTED)) return;
        long until = PersistentData.of(animal).method_10537(NETTED);
        // A release tick at or before now means the hold ran out while unloaded, so the tag is
        // dropped instead of restored.
        if (until > animal.method_37908().method_8510()) HELD.put(animal, until);
        else PersistentData.of(animal).method_10551(NETTED);
    }

    /** Show the current net to a client that starts tracking an already-netted animal. */
    private static void onStartTracking(class_1297 target, class_3222 player) {
        if (!(target instanceof class_1309 animal) || !netted(animal)) return;
        class_2487 msg = new class_2487();
        msg.method_10582("Kind", "netted");
        msg.method_10569("Entity", animal.method_5628());
        // The client gets the ticks remaining, not the release tick. If the net lifts at 1600 and
        // it is now 1450, 150 is sent.
        msg.method_10569("Ticks", (int) (HELD.get(animal) - animal.method_37908().method_8510()));
        Keepers.open(player, msg);
    }

    /** Client-side check for whether an entity is netted; replaced on the client. */
    public static Predicate<class_1297> clientNetted = e -> false;

    /** Held server-side, keyed by entity, holding the game-time tick the net lifts. */
    private static final Map<class_1297, Long> HELD = new WeakHashMap<>();

    private static class_1269 onInteract(class_1657 player, class_1937 level, class_1268 hand, class_1297 target) {
        // Only the main-hand call is handled, so one click frees the mob once.
        if (!(target instanceof class_1309 animal) || hand != class_1268.field_5808) {
            return class_1269.field_5811;
        }
        // HELD is only filled on the server, so the client asks clientNetted. Both must agree, or
        // the two sides return different results.
        boolean held = level.field_9236 ? clientNetted.test(animal) : netted(animal);
        if (!held) return class_1269.field_5811;

        // Only an empty hand or the net gun cuts a net loose.
        class_1799 in = player.method_5998(hand);
        if (!in.method_7960() && !(in.method_7909() instanceof NetGunItem)) return class_1269.field_5811;

        if (level instanceof class_3218 server) {
            free(animal);
            // Creative shots cost no string, so none comes back.
            if (!player.method_31549().field_7477) {
                // The string comes back, or lands at your feet if there is no room.
                class_1799 string = new class_1799(class_1802.field_8276);
                if (!player.method_31548().method_7394(string)) player.method_7328(string, false);
            }
            server.method_43128(null, animal.method_23317(), animal.method_23318(), animal.method_23321(),
                    class_3417.field_14983, class_3419.field_15248, 0.8F, 1.2F);
            server.method_14199(new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8276)),
                    animal.method_23317(), animal.method_23318() + animal.method_17682() * 0.6, animal.method_23321(),
                    12, animal.method_17681() * 0.4, animal.method_17682() * 0.3, animal.method_17681() * 0.4, 0.05);
        }
        return class_1269.field_5812;
    }
}
