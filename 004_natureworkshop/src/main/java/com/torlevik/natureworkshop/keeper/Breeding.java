package com.torlevik.natureworkshop.keeper;

import com.torlevik.natureworkshop.platform.EntityJoins;
import com.torlevik.terrariums.platform.PersistentData;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1429;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Per-animal switches for breeding and egg laying.
 *
 * <p>Both are kept as flags in the animal's persistent data. An animal that
 * may not breed loses its love again after being fed and never makes a
 * baby; eggs that appear right next to an animal that may not lay are kept
 * out of the world.
 */
public final class Breeding {
    private Breeding() {}

    public static void register() {
        // feeding an animal that may not breed takes its love away again on
        // the server's next task run
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            onFeed(level, entity);
            // The callback only watches the feeding; the normal feeding still goes ahead after it
            // returns.
            return class_1269.field_5811;
        });

        // an ownerless egg next to an animal that may not lay never joins
        // the world
        EntityJoins.allow((entity, level) ->
                !layingRefused(entity, level));
    }

    public static boolean breeds(class_1297 animal) {
        // A missing flag reads as false, so an animal breeds and lays unless it has been switched
        // off.
        return !PersistentData.of(animal).method_10577(NO_BREEDING);
    }

    public static boolean lays(class_1297 animal) {
        return !PersistentData.of(animal).method_10577(NO_EGGS);
    }

    public static void set(class_1297 animal, boolean breeds, boolean lays) {
        class_2487 tag = PersistentData.of(animal);
        // Allowing removes the key rather than storing false, so an allowed animal carries no flag
        // at all.
        if (breeds) tag.method_10551(NO_BREEDING); else tag.method_10556(NO_BREEDING, true);
        if (lays) tag.method_10551(NO_EGGS); else tag.method_10556(NO_EGGS, true);
        if (!breeds && animal instanceof class_1429 a) {
            a.method_6477(); // drop any love it already has
        }
    }

    static void openChart(class_3222 player, class_1309 target) {
        class_2487 data = new class_2487();
        data.method_10582("Kind", "breeding");
        data.method_10569("Entity", target.method_5628());
        data.method_10556("Breeds", breeds(target));
        data.method_10556("Lays", lays(target));
        Keepers.open(player, data);
    }

    static void edit(class_3222 player, class_2487 data) {
        class_1308 animal = Keepers.animal(player, data.method_10550("Entity"));
        if (animal == null) return;
        set(animal, data.method_10577("Breeds"), data.method_10577("Lays"));
    }

    /**
     * Whether a baby may be made from this pair. When either parent may not
     * breed, both parents get a breeding cooldown and lose their love, and
     * the answer is no.
     */
    public static boolean allowBaby(class_1429 parentA, class_1429 parentB) {
        // A null parent counts as allowed, so a single known parent decides on its own.
        if ((parentA == null || breeds(parentA)) && (parentB == null || breeds(parentB))) {
            return true;
        }
        if (parentA != null) {
            // This is the breeding cooldown from the doc above: 6000 ticks, which is five minutes
            // at 20 ticks a second.
            parentA.method_5614(6000);
            parentA.method_6477();
        }
        if (parentB != null) {
            parentB.method_5614(6000);
            parentB.method_6477();
        }
        return false;
    }

    private static void onFeed(class_1937 level, class_1297 target) {
        // Only a server-side feed of an animal that may not breed goes on.
        if (!(target instanceof class_1429 animal) || breeds(animal) || level.field_9236) {
            return;
        }

        if (animal.method_5682() != null) {
            // Deferred because the feed itself gives the love after this callback; clearing it now
            // would be undone.
            animal.method_5682().execute(animal::method_6477);
        }
    }

    private static boolean layingRefused(class_1297 entity, class_3218 level) {
        // An item that has an owner is never refused, so only ownerless eggs are checked.
        if (!(entity instanceof class_1542 item) || item.method_24921() != null) return false;
        class_1799 stack = item.method_6983();
        // The vanilla egg or anything in the "c:eggs" item tag counts as an egg.
        if (!stack.method_31574(class_1802.field_8803)
                && !stack.method_31573(class_6862.method_40092(
                class_7924.field_41197, new class_2960("c", "eggs")))) {
            return false;
        }
        // an ownerless egg is refused when a mob that may not lay is right
        // beside it
        return !level.method_8390(class_1308.class,
                item.method_5829().method_1009(1.0, 1.5, 1.0),
                a -> !lays(a)).isEmpty();
    }

    /**
     * Both keys live under the "terrariums" namespace in the persistent data.
     */
    private static final String NO_BREEDING = "terrariums:no_breeding";
    private static final String NO_EGGS = "terrariums:no_eggs";
}
