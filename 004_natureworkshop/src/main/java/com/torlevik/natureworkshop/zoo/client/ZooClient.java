package com.torlevik.natureworkshop.zoo.client;

import com.torlevik.natureworkshop.zoo.MobMuterItem;
import com.torlevik.natureworkshop.zoo.Zoo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.minecraft.class_1113;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side glue for the zoo items: registers the muted mark particle
 * factory, and tracks which entities currently have a mark (to avoid
 * stacking duplicates) while a Muter is in hand.
 */
public final class ZooClient {

    private ZooClient() {
    }

    /** Registers the mark particle factory and the end-of-tick hook. */
    public static void register() {
        ParticleFactoryRegistry.getInstance().register(Zoo.MUTED.get(), MutedParticle.Provider::new);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> onTick());
    }

    //region picker plumbing

    /** Hand a sampled mob's look to the open picker. */
    public static void sampled(String type, class_2487 look) {
        // The sample is dropped if the picker is no longer the open screen.
        if (class_310.method_1551().field_1755 instanceof MobPickerScreen picker) {
            picker.sampled(type, look);
        }
    }

    /** Open the soundboard for the block at {@code pos}. */
    public static void openSoundboard(class_2338 pos) {
        class_310.method_1551().method_1507(new SoundboardScreen(null, pos));
    }

    //endregion

    //region catalogue plumbing

    /** Open the catalogue browser; {@code mob} pre-selects a page, or null for the index. */
    public static void openCatalogue(@Nullable class_2960 mob) {
        class_310.method_1551().method_1507(new CatalogueScreen(mob));
    }

    /** Fill the open catalogue with its habitat probe result. */
    public static void habitat(String kind, List<String> biomes) {
        // The probe result is dropped if the catalogue has already closed.
        if (class_310.method_1551().field_1755 instanceof CatalogueScreen catalogue) {
            catalogue.habitat(kind, biomes);
        }
    }

    //endregion

    //region muted-sound hook

    /** Mark tracking, keyed by entity id; values die with their particles. */
    private static final Map<Integer, MutedParticle> MARKS = new HashMap<>();
    /** Cached while-held state, refreshed every client tick. */
    private static boolean showing;
    private static int ticks;

    /** True when a muted-mark overlay should be drawn (a muter is in hand). */
    static boolean showingMarks() {
        return showing;
    }

    /**
     * True when a positioned, non-relative sound of one of the mob-related
     * sources comes from inside the slightly grown hitbox of a nearby silent,
     * non-player mob.
     */
    public static boolean muted(class_1113 sound) {
        class_310 mc = class_310.method_1551();
        if (sound == null || mc.field_1687 == null || sound.method_4787()) {
            return false;
        }
        class_3419 source = sound.method_4774();
        // Sounds from any other source are never muted.
        if (source != class_3419.field_15251 && source != class_3419.field_15254 && source != class_3419.field_15256) {
            return false;
        }
        double x = sound.method_4784();
        double y = sound.method_4779();
        double z = sound.method_4778();
        // A coarse 8-block cube around the sound limits the entity query. For example, a sound at
        // (10, 64, 10) searches 6 to 14 on each axis.
        class_238 near = new class_238(x - 4, y - 4, z - 4, x + 4, y + 4, z + 4);
        for (class_1309 mob : mc.field_1687.method_8390(class_1309.class, near, class_1297::method_5701)) {
            if (mob instanceof class_1657) {
                continue;
            }
            // The exact test grows the mob's box by 0.75 on every side, so sounds emitted just
            // past its edge still count.
            if (mob.method_5829().method_1014(0.75D).method_1008(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    //endregion

    //region tick maintenance

    private static final double MARK_RANGE = 24;

    private static void onTick() {
        class_310 mc = class_310.method_1551();
        showing = mc.field_1687 != null && mc.field_1724 != null && holdingMuter(mc.field_1724);
        if (!showing) {
            // Forgetting tracked marks means every silent mob is marked again the next time a
            // muter is held.
            MARKS.clear();
            return;
        }
        // Throttles the scan to every fifth tick and waits until the mark sprites exist. The
        // counter only advances while a muter is held.
        if (++ticks % 5 != 0 || MutedParticle.sprites == null) {
            return;
        }
        // Prune finished marks, then top up any silent mob near the player without one.
        MARKS.values().removeIf(p -> !p.method_3086());
        // Searches 24 blocks beyond the player's box on every side.
        class_238 box = mc.field_1724.method_5829().method_1014(MARK_RANGE);
        for (class_1309 mob : mc.field_1687.method_8390(class_1309.class, box, class_1297::method_5701)) {
            // Players and armor stands never get a mark.
            if (mob instanceof class_1657 || mob instanceof class_1531 || MARKS.containsKey(mob.method_5628())) {
                continue;
            }
            MutedParticle mark = new MutedParticle(mc.field_1687, mob.method_23317(), MutedParticle.above(mob),
                    mob.method_23321(), MutedParticle.sprites, mob);
            mc.field_1713.method_3058(mark);
            MARKS.put(mob.method_5628(), mark);
        }
    }

    private static boolean holdingMuter(class_1657 player) {
        for (class_1268 hand : class_1268.values()) {
            if (player.method_5998(hand).method_7909() instanceof MobMuterItem) {
                return true;
            }
        }
        return false;
    }

    //endregion
}
