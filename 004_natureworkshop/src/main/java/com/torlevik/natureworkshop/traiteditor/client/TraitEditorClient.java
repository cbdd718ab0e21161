package com.torlevik.natureworkshop.traiteditor.client;

import com.torlevik.natureworkshop.traiteditor.SynchedData;
import com.torlevik.natureworkshop.traiteditor.TraitRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2945;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_746;

/**
 * Client side of the trait editor: opens the editor screen on copies of a mob, keeps the player's
 * look steady around the screen, and loads saves into those copies.
 *
 * <p>Two copies are built for each screen, and building either one survives a save it does not
 * understand by degrading rather than failing:
 * <ul>
 *   <li>a <b>preview</b> mob, to be seen;</li>
 *   <li>a <b>probe</b> mob, kept apart from the preview.</li>
 * </ul>
 */
public final class TraitEditorClient {
    private TraitEditorClient() {}

    /** Open the editor on the entity with this id, using the save that came with it. */
    public static void open(int entityId, class_2487 saved) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_1297 real = mc.field_1687.method_8469(entityId);
        if (real == null) return; // no such mob here; the screen has nothing to show

        class_1309 preview = copy(real, saved);
        // The preview and the probe are separate copies, so nothing done to the probe shows on the
        // preview. If either copy cannot be built, no screen opens.
        class_1309 probe = copy(real, saved);
        if (preview == null || probe == null) return;

        mc.method_1507(new TraitEditorScreen(entityId, preview, probe, saved));
    }

    /** Whether the client cache has learned this mob type. */
    public static boolean hasLearned(String typeId) {
        return TraitCache.learned(typeId);
    }

    // The look held while the editor is open, and the last look seen by the guard after it closes.
    private static float heldYaw, heldPitch, lastYaw, lastPitch;
    private static int guard;

    /** Remember the player's look so that release can restore it. */
    static void hold() {
        class_746 me = class_310.method_1551().field_1724;
        if (me == null) return;
        heldYaw = me.method_36454();
        heldPitch = me.method_36455();
    }

    /** Put the remembered look back and guard it for the next few ticks. */
    static void release() {
        class_746 me = class_310.method_1551().field_1724;
        if (me == null) return;
        look(me, heldYaw, heldPitch);
        lastYaw = heldYaw;
        lastPitch = heldPitch;
        // The guard covers the next five ticks that have a player and no open screen, however long
        // that takes.
        guard = 5;
    }

    /** While the guard lasts and no screen is open, undo any turn of more than 30 degrees in one tick. */
    static void tick() {
        class_310 mc = class_310.method_1551();
        // This returns before the decrement, so ticks spent with a screen open or with no player
        // do not use up the guard.
        if (guard <= 0 || mc.field_1724 == null || mc.field_1755 != null) return;
        guard--;
        float yaw = Math.abs(class_3532.method_15393(mc.field_1724.method_36454() - lastYaw));
        float pitch = Math.abs(mc.field_1724.method_36455() - lastPitch);
        // Yaw is compared through class_3532.method_15393 and pitch is compared raw. Either one
        // passing 30 degrees puts the whole last look back.
        if (yaw > 30f || pitch > 30f) look(mc.field_1724, lastYaw, lastPitch);
        // The last look is refreshed every tick, even after a snap-back. The 30-degree limit
        // therefore applies per tick, and a slow turn is never undone.
        lastYaw = mc.field_1724.method_36454();
        lastPitch = mc.field_1724.method_36455();
    }

    /** Set the player's rotation, previous rotation and head rotation together. */
    private static void look(class_1657 player, float yaw, float pitch) {
        player.method_36456(yaw);
        player.method_36457(pitch);
        // The previous rotation is set along with the current one, so the old look is not carried
        // into the next frame.
        player.field_5982 = yaw;
        player.field_6004 = pitch;
        player.method_5847(yaw);
    }

    /** Forget what was learned. */
    public static void forget() {
        TraitCache.clear();
    }

    /**
     * Open the editor in picking mode on a fresh mob of this type, dressed in the given look. The
     * dummy is never a real mob, so an invalid look comes back as nothing rather than an error.
     */
    public static void pick(class_1299<?> type, class_2487 look, class_437 returnTo,
                            Consumer<class_2487> picked) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_1309 preview = fresh(type, look);
        class_1309 probe = fresh(type, look);
        if (preview == null || probe == null) return;

        // With no real mob behind the dummy, its own saved form serves as the save, and -1 is
        // passed as the entity id.
        class_2487 saved = preview.method_5647(new class_2487());
        mc.method_1507(new TraitEditorScreen(-1, preview, probe, saved).picking(returnTo, picked));
    }

    /** A fresh mob of this type, given a look, or null when the type cannot be built as a living mob. */
    private static class_1309 fresh(class_1299<?> type, class_2487 look) {
        try {
            class_1297 made = type.method_5883(class_310.method_1551().field_1687);
            if (!(made instanceof class_1309 living)) return null;
            if (!look.method_33133()) {
                try { load(made, look); }
                catch (RuntimeException ignored) { /* an invalid look reads as a normal mob */ }
            }
            settle(living);
            return living;
        } catch (RuntimeException invalid) {
            return null; // not a mob this client can build
        }
    }

    /** Place the mob at the origin and reset its timers, size and freezing. */
    static void settle(class_1309 living) {
        living.method_5814(0, 0, 0);
        // Aquatic mobs are given water, unless the terrariums.traitdry property is set.
        if (LookProbe.aquatic(living) && !Boolean.getBoolean("terrariums.traitdry")) LookProbe.submerge(living);
        living.field_6235 = 0;
        living.field_6213 = 0;
        living.method_5646();
        living.method_32317(0);
    }

    /**
     * Copy the real mob's synched data onto the copy, but only where the copy already holds a value
     * of the same class at that id, and only for editable traits.
     */
    @SuppressWarnings("unchecked")
    private static void wearLiveLooks(class_1297 real, class_1297 copy) {
        class_2945 into = copy.method_5841();
        for (class_2945.class_2946<?> item : SynchedData.items(real.method_5841())) {
            int id = item.method_12797().method_12713();
            class_2945.class_2946<?> mine = SynchedData.item(into, id);
            Object live = item.method_12794();
            if (mine == null || live == null || mine.method_12794() == null) continue;
            // The classes must match exactly, not by subclass, so the unchecked write below always
            // puts a value of the class the copy already holds.
            if (mine.method_12794().getClass() != live.getClass()) continue;
            // Values that are already equal are skipped. Traits that are not editable are never
            // copied, whatever their value.
            if (live.equals(mine.method_12794()) || !TraitRules.editable(real, id)) continue;
            // A failed write is dropped so that the remaining items are still copied.
            try { into.method_12778((class_2940<Object>) mine.method_12797(), live); } catch (RuntimeException ignored) {}
        }
    }

    /** Per mob type: whether its saves only load once their owner keys are taken out as well. */
    private static final Map<class_1299<?>, Boolean> PETLESS = new ConcurrentHashMap<>();

    /**
     * Load a save into the entity without its pet keys. If that fails, try once more without its
     * owner keys too, and remember for the type whether that helped.
     */
    static void load(class_1297 entity, class_2487 save) {
        // Pet keys are always taken out, whatever the type has learned.
        save = without(save, false);
        Boolean petless = PETLESS.get(entity.method_5864());
        // On the TRUE path a failure propagates and the map is left as it was.
        if (Boolean.TRUE.equals(petless)) { loadRaw(entity, without(save, true)); return; }
        try { loadRaw(entity, save); return; }
        catch (RuntimeException failed) {
            if (petless != null) throw failed; // already known not to help for this type
            class_2487 without = without(save, true);
            // Retrying is only worth it when there was something to take out.
            boolean helps = without.method_10546() < save.method_10546();
            if (helps) {
                try { loadRaw(entity, without); PETLESS.put(entity.method_5864(), Boolean.TRUE); return; }
                catch (RuntimeException ignored) {}
            }
            PETLESS.put(entity.method_5864(), Boolean.FALSE);
            throw failed;
        }
    }

    private static void loadRaw(class_1297 entity, class_2487 save) {
        entity.method_5651(save);
    }

    /** A copy of the save without keys naming a pet (and, with owners, an owner), editable keys excepted. */
    private static class_2487 without(class_2487 save, boolean owners) {
        // The copy keeps the caller's save unchanged. Keys are read from a snapshot of the
        // original while being removed from the copy.
        class_2487 out = save.method_10553();
        for (String key : new ArrayList<>(save.method_10541())) {
            List<String> words = TraitRules.words(key);
            // && binds tighter than ||. A key goes when it is not editable and names PET, or when
            // owners is set and it names OWNER.
            if (!TraitRules.editableKey(key) && (words.contains("PET") || owners && words.contains("OWNER"))) out.method_10551(key);
        }
        return out;
    }

    /** A living copy of the real mob, loaded from the save and wearing the real mob's synched data; null if it cannot be built. */
    private static class_1309 copy(class_1297 real, class_2487 saved) {
        try {
            class_1297 copy = real.method_5864().method_5883(real.method_37908());
            if (!(copy instanceof class_1309 living)) return null;
            try { load(copy, saved); } catch (RuntimeException ignored) {
                // A save that will not load still leaves a copy to dress.
            }
            copy.method_5838(real.method_5628());
            // This comes after the load, so the real mob's live values override whatever the save
            // put there.
            wearLiveLooks(real, copy);
            // Settling comes last, so the position and timers the save loaded do not survive.
            settle(living);
            return living;
        } catch (RuntimeException invalid) {
            return null; // a mob that cannot be built at all
        }
    }

}
