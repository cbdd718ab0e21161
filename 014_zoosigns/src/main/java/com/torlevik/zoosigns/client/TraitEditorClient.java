package com.torlevik.zoosigns.client;

import com.torlevik.natureworkshop.traiteditor.client.TraitEditorScreen;
import com.torlevik.terrariums.block.entity.LegacyTags;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Client side of the trait editor: opens the editor on a mob in the world or on a mob
 *  type, and keeps the player's view steady around it. */
public final class TraitEditorClient {
    private TraitEditorClient() {}

    /** Open the editor on entity {@code entityId}: a preview and a probe copy of it are
     *  built with {@code traits} loaded. */
    public static void open(int entityId, CompoundTag traits) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Entity real = mc.level.getEntity(entityId);
        if (real == null) {
            return;
        }
        // Two separate copies are built; if either fails, no editor opens.
        LivingEntity preview = copy(real, traits);
        LivingEntity reading = copy(real, traits);
        if (preview == null || reading == null) {
            return;
        }
        mc.setScreen(new TraitEditorScreen(entityId, preview, reading, traits));
    }

    /** True if the trait cache has learned this mob type. */
    public static boolean hasLearned(String entityId) {
        return TraitCache.learned(entityId);
    }

    /** Clears the trait cache. */
    public static void forget() {
        TraitCache.clear();
    }

    // Pin the player's view while an editor screen is open and restore it afterwards.

    private static float heldYaw;
    private static float heldPitch;
    private static float lastYaw;
    private static float lastPitch;
    /**
     * Ticks left in the post-close window during which large rotations are undone.
     */
    private static int guard;

    /** Remember the aim the moment a picker opens. */
    static void hold() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        heldYaw = player.getYRot();
        heldPitch = player.getXRot();
    }

    /** Put the held aim back and watch for a late rotation for a few ticks. */
    static void release() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        look(player, heldYaw, heldPitch);
        lastYaw = heldYaw;
        lastPitch = heldPitch;
        // Five ticks, counted only while no screen is open.
        guard = 5;
    }

    /** Snap a late rotation back for a few ticks after the picker closed. No-op while a
     *  screen is open; after the window lapses real turning resumes. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // While a screen is open the countdown pauses rather than runs down.
        if (guard <= 0 || mc.player == null || mc.screen != null) {
            return;
        }
        guard--;
        // A large turn during the window is undone; smaller changes are the player's own
        // mouse input and are kept as the new anchor.
        float dYaw = Math.abs(Mth.wrapDegrees(mc.player.getYRot() - lastYaw));
        // Pitch is not wrapped; it stays within ±90.
        float dPitch = Math.abs(mc.player.getXRot() - lastPitch);
        // A jump over 30° in one tick is taken as not the player's own turning.
        if (dYaw > 30f || dPitch > 30f) {
            look(mc.player, lastYaw, lastPitch);
        }
        lastYaw = mc.player.getYRot();
        lastPitch = mc.player.getXRot();
    }

    private static void look(Player player, float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        // Previous-tick rotations are set too, so the frame interpolation does not swing from the
        // old aim.
        player.yRotO = yaw;
        player.xRotO = pitch;
        player.setYHeadRot(yaw);
    }

    /** The picker-mode twin of {@link #open}: builds a preview and a probe mob from the
     *  entity type with {@code look} applied and opens the editor, returning to
     *  {@code returnTo} and handing the committed tag to {@code picked}. */
    public static void pick(EntityType<?> type, CompoundTag look, Screen returnTo,
                            Consumer<CompoundTag> picked) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        LivingEntity preview = fresh(type, look);
        LivingEntity reading = fresh(type, look);
        if (preview == null || reading == null) {
            return;
        }
        // The editor starts from the preview's saved tag
        CompoundTag saved = LegacyTags.saveEntity(preview);
        // -1 stands in for the entity id since no world entity is involved here.
        mc.setScreen(new TraitEditorScreen(-1, preview, reading, saved).picking(returnTo, picked));
    }

    /** A mob of {@code type} with {@code look} loaded onto it, settled for display; null
     *  if the type will not build. */
    private static LivingEntity fresh(EntityType<?> type, CompoundTag look) {
        try {
            Entity made = LegacyTags.create(type, Minecraft.getInstance().level,
                    EntitySpawnReason.LOAD);
            if (!(made instanceof LivingEntity living)) {
                return null;
            }
            LookProbe.displayCopy(made);
            if (!look.isEmpty()) {
                // A look that fails to load is ignored, leaving the default mob.
                try {
                    LegacyTags.loadEntity(made, look);
                } catch (RuntimeException ignored) {}
            }
            settle(living);
            return living;
        } catch (RuntimeException broken) {
            return null;
        }
    }

    /** Moves the mob to the origin, submerges aquatic mobs and clears hurt, death, fire
     *  and freezing. */
    static void settle(LivingEntity living) {
        living.setPos(0, 0, 0);
        // Aquatic mobs are shown submerged unless -Dzoosigns.traitdry=true is set
        if (LookProbe.aquatic(living) && !Boolean.getBoolean("zoosigns.traitdry")) {
            LookProbe.submerge(living);
        }
        living.hurtTime = 0;
        living.deathTime = 0;
        living.clearFire();
        living.setTicksFrozen(0);
    }

    /** A copy of the real entity's type with {@code traits} loaded, sharing its id; null
     *  if the type will not build. */
    private static LivingEntity copy(Entity real, CompoundTag traits) {
        try {
            Entity copy = LegacyTags.create(real.getType(), real.level(), EntitySpawnReason.LOAD);
            if (!(copy instanceof LivingEntity living)) {
                return null;
            }
            try {
                // Traits that fail to load are ignored, leaving the default mob.
                LegacyTags.loadEntity(copy, traits);
            } catch (RuntimeException ignored) {}
            copy.setId(real.getId());
            settle(living);
            return living;
        } catch (RuntimeException broken) {
            return null;
        }
    }
}
