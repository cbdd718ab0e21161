package com.torlevik.natureworkshop.traiteditor.client;

import com.torlevik.natureworkshop.traiteditor.TraitRules;
import com.torlevik.terrariums.block.entity.LegacyTags;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client side plumbing for the Trait Editor: it opens the editor screen, and it keeps the camera
 * where it was while the editor was open, guarding it for a few ticks after the screen closes.
 *
 * <h2>The rest</h2>
 *
 * <p>{@link TraitCache}, the little on disk memory of what a given mob type turned out to carry,
 * lives over in {@code TraitCache.java}; see that class for the shape of it.</p>
 */
public final class TraitEditorClient {
    private static float heldYaw;
    private static float heldPitch;
    private static float lastYaw;
    private static float lastPitch;
    private static int guard;

    private TraitEditorClient() {
    }

    /**
     * Opens the editor for a tracked real entity. Two working copies are built from the save, a
     * preview and a probe; if either cannot be built, nothing opens.
     */
    public static void open(int entityId, CompoundTag saved) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The entity may not be tracked on this client, for example if it is out of range; then
        // nothing opens.
        Entity real = mc.level.getEntity(entityId);
        if (real == null) {
            return;
        }
        // The preview and the probe are independent copies, so changes made to the probe never
        // show on the preview.
        LivingEntity preview = copy(real, saved);
        LivingEntity probe = copy(real, saved);
        if (preview != null && probe != null) {
            mc.setScreen(new TraitEditorScreen(entityId, preview, probe, saved));
        }
    }

    /** True when the local memory holds a remembered answer for this mob type. */
    public static boolean hasLearned(String typeId) {
        return TraitCache.learned(typeId);
    }

    /** Remember where the player is looking. */
    static void hold() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        heldYaw = player.getYRot();
        heldPitch = player.getXRot();
    }

    /** Put the held view back and guard it for the next few ticks. */
    static void release() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        look(player, heldYaw, heldPitch);
        lastYaw = heldYaw;
        lastPitch = heldPitch;
        // The guard lasts five client ticks, counted only once no screen is open.
        guard = 5;
    }

    /** While guarded, undo any sudden jump of more than 30 degrees in the player's view. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The countdown pauses while any screen is shown, so the guard starts after the editor
        // closes.
        if (guard > 0 && mc.player != null && mc.screen == null) {
            guard--;
            // Wrapping makes a turn across the ±180 seam count as small: from 179 to -179 is 2
            // degrees, not 358.
            float turned = Math.abs(Mth.wrapDegrees(mc.player.getYRot() - lastYaw));
            float tilted = Math.abs(mc.player.getXRot() - lastPitch);
            if (turned > 30.0F || tilted > 30.0F) {
                look(mc.player, lastYaw, lastPitch);
            }
            // The reference moves every tick, so turning steadily by less than 30 degrees per tick
            // is left alone. Only a sudden jump is undone.
            lastYaw = mc.player.getYRot();
            lastPitch = mc.player.getXRot();
        }
    }

    private static void look(Player player, float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        // The previous-rotation fields are set as well, so frame interpolation does not sweep from
        // the old view to the restored one.
        player.yRotO = yaw;
        player.xRotO = pitch;
        player.setYHeadRot(yaw);
    }

    /** Forget every remembered answer. */
    public static void forget() {
        TraitCache.clear();
    }

    /**
     * Picker mode: opens the editor on fresh copies of the given type wearing the given look, then
     * hands the picked save to the callback and returns to the given screen.
     */
    public static void pick(EntityType<?> type, CompoundTag look, net.minecraft.client.gui.screens.Screen returnTo,
            java.util.function.Consumer<CompoundTag> picked) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        LivingEntity preview = fresh(type, look);
        LivingEntity probe = fresh(type, look);
        if (preview != null && probe != null) {
            // The starting save is taken from the preview after the look was loaded onto it.
            CompoundTag saved = LegacyTags.saveEntity(preview);
            // Picker mode has no real entity behind it, so the entity id is -1.
            mc.setScreen(new TraitEditorScreen(-1, preview, probe, saved).picking(returnTo, picked));
        }
    }

    private static LivingEntity fresh(EntityType<?> type, CompoundTag look) {
        try {
            Entity made = LegacyTags.create(type, Minecraft.getInstance().level,
                    net.minecraft.world.entity.EntitySpawnReason.LOAD);
            if (!(made instanceof LivingEntity living)) {
                return null;
            }
            // An empty look keeps the type's defaults. A look that fails to load still leaves the
            // fresh copy usable.
            if (!look.isEmpty()) {
                try {
                    load(made, look);
                } catch (RuntimeException ignored) {
                }
            }
            settle(living);
            return living;
        } catch (RuntimeException broken) {
            return null;
        }
    }

    /** Fit a bare copy for the camera: at the origin, submerged if aquatic (unless the
     * {@code terrariums.traitdry} property is set), and cleared of hurt, death, fire and frost. */
    static void settle(LivingEntity living) {
        living.setPos(0, 0, 0);
        if (com.torlevik.natureworkshop.traiteditor.client.LookProbe.aquatic(living)
                && !Boolean.getBoolean("terrariums.traitdry")) {
            com.torlevik.natureworkshop.traiteditor.client.LookProbe.submerge(living);
        }
        living.hurtTime = 0;
        living.deathTime = 0;
        living.clearFire();
        living.setTicksFrozen(0);
    }

    /**
     * Copy the real entity's live synched data onto the copy, but only for slots the copy also
     * carries, with values of the same class, that differ, and that are editable.
     */
    private static void wearLiveLooks(Entity real, Entity copy) {
        net.minecraft.network.syncher.SynchedEntityData into = copy.getEntityData();
        for (net.minecraft.network.syncher.SynchedEntityData.DataItem<?> item
                : com.torlevik.natureworkshop.traiteditor.SynchedData.items(real.getEntityData())) {
            int id = item.getAccessor().id();
            net.minecraft.network.syncher.SynchedEntityData.DataItem<?> mine
                    = com.torlevik.natureworkshop.traiteditor.SynchedData.item(into, id);
            Object live = item.getValue();
            // A slot is skipped when the copy lacks it, either value is null, the classes differ,
            // or the values are already equal.
            if (mine == null || live == null || mine.getValue() == null
                    || mine.getValue().getClass() != live.getClass() || live.equals(mine.getValue())) {
                continue;
            }
            if (!com.torlevik.natureworkshop.traiteditor.TraitRules.editable(real, id)) {
                continue;
            }
            try {
                // The cast is unchecked, but the class check above guarantees the live value has
                // the same class as the copy's current value.
                into.set((net.minecraft.network.syncher.EntityDataAccessor<Object>) mine.getAccessor(), live);
            } catch (RuntimeException ignored) {
            }
        }
    }

    // Per entity type, remembered for the session: whether a save only loads once its owner keys
    // are shed as well.
    private static final java.util.Map<EntityType<?>, Boolean> PETLESS
            = new java.util.concurrent.ConcurrentHashMap<>();

    /** Load a save into a working copy, retrying without owner keys when the plain load fails. */
    static void load(Entity entity, CompoundTag save) {
        // Non-editable PET keys are always stripped before any attempt.
        save = without(save, false);
        // PETLESS meanings: null means not yet known, TRUE means load without owner keys directly,
        // FALSE means use the plain load only and rethrow its failure.
        Boolean petless = PETLESS.get(entity.getType());
        if (Boolean.TRUE.equals(petless)) {
            loadRaw(entity, without(save, true));
            return;
        }
        try {
            loadRaw(entity, save);
            return;
        } catch (RuntimeException failed) {
            if (petless != null) {
                throw failed;
            }
            CompoundTag without = without(save, true);
            // Retry only if stripping owner keys actually removed something; otherwise it would
            // repeat the same load.
            boolean helps = without.size() < save.size();
            if (helps) {
                try {
                    loadRaw(entity, without);
                    PETLESS.put(entity.getType(), Boolean.TRUE);
                    return;
                } catch (RuntimeException ignored) {
                }
            }
            // FALSE is recorded both when there was nothing to strip and when the stripped load
            // also failed. The original failure is rethrown either way.
            PETLESS.put(entity.getType(), Boolean.FALSE);
            throw failed;
        }
    }

    private static void loadRaw(Entity entity, CompoundTag save) {
        LegacyTags.loadEntity(entity, save);
    }

    /** A copy of the save without its non-editable pet keys, and without owner keys too when asked. */
    private static CompoundTag without(CompoundTag save, boolean traitOwner) {
        // The caller's tag is never changed. Keys are read from the original while removals go to
        // the copy.
        CompoundTag out = save.copy();
        for (String key : new java.util.ArrayList<>(save.keySet())) {
            java.util.List<String> words = TraitRules.words(key);
            if (!TraitRules.editableKey(key) && (words.contains("PET")
                    || (traitOwner && words.contains("OWNER")))) {
                out.remove(key);
            }
        }
        return out;
    }

    private static LivingEntity copy(Entity real, CompoundTag saved) {
        try {
            Entity copy = LegacyTags.create(real.getType(), real.level(),
                    net.minecraft.world.entity.EntitySpawnReason.LOAD);
            if (!(copy instanceof LivingEntity living)) {
                return null;
            }
            try {
                load(copy, saved);
            } catch (RuntimeException ignored) {
                // A copy that cannot load the save is still used as it was created.
            }
            // The copy shares the real entity's id.
            copy.setId(real.getId());
            wearLiveLooks(real, copy);
            settle(living);
            return living;
        } catch (RuntimeException broken) {
            return null;
        }
    }
}
