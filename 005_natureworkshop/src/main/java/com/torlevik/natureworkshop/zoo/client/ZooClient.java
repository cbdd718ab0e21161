package com.torlevik.natureworkshop.zoo.client;

import com.torlevik.natureworkshop.zoo.MobMuterItem;
import com.torlevik.natureworkshop.zoo.Zoo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Client-side Zoo behaviour: Mob Muter marks, particle, and screen hooks. */
public final class ZooClient {
    /** Muted-mob marks are only placed this close. */
    private static final double MARK_RANGE = 24.0;

    private ZooClient() {}

    /** Wires the muter's per-tick mob marking to the client tick loop and registers the muted particle. */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> onTick());
        ParticleProviderRegistry.getInstance().register(Zoo.MUTED.get(), MutedParticle.Provider::new);
    }

    /** Live mark particle per muted mob id, re-matched every few ticks. */
    private static final Map<Integer, MutedParticle> MARKS = new HashMap<>();
    private static boolean showing;
    private static int ticks;

    /** A sampled mob's type and look, forwarded to the open Mob Picker. */
    public static void sampled(String type, CompoundTag look) {
        // Samples arriving while no Mob Picker is open are dropped.
        if (Minecraft.getInstance().gui.screen() instanceof MobPickerScreen picker) {
            picker.sampled(type, look);
        }
    }

    /** Opens this block's soundboard on the client. */
    public static void openSoundboard(BlockPos pos) {
        Minecraft.getInstance().gui.setScreen(new SoundboardScreen(null, pos));
    }

    /** Opens the catalogue at a mob's page (or home when null). */
    public static void openCatalogue(@Nullable Identifier mob) {
        Minecraft.getInstance().gui.setScreen(new CatalogueScreen(mob));
    }

    /** Habitat results for the open catalogue. */
    public static void habitat(String kind, List<String> biomes) {
        if (Minecraft.getInstance().gui.screen() instanceof CatalogueScreen catalogue) {
            catalogue.habitat(kind, biomes);
        }
    }

    /** True while a Mob Muter is held. */
    static boolean showingMarks() {
        return showing;
    }

    /** True when a silent mob is taken to be emitting this sound — the mute filter. */
    public static boolean muted(SoundInstance sound) {
        Minecraft mc = Minecraft.getInstance();
        // A relative sound's coordinates are offsets from the listener, not a world position, so
        // proximity matching would be meaningless.
        if (sound == null || mc.level == null || sound.isRelative()) {
            return false;
        }
        SoundSource source = sound.getSource();
        // Only mob sound categories can be muted; block, player and other sources always play.
        if (source != SoundSource.HOSTILE && source != SoundSource.NEUTRAL
                && source != SoundSource.AMBIENT) {
            return false;
        }
        double x = sound.getX();
        double y = sound.getY();
        double z = sound.getZ();
        // Vanilla sounds carry no emitter id, so match by proximity: any muted
        // mob within a few blocks of the sound's position is taken to be the source.
        net.minecraft.world.phys.AABB near = new net.minecraft.world.phys.AABB(
                x - 4, y - 4, z - 4, x + 4, y + 4, z + 4);
        for (net.minecraft.world.entity.LivingEntity mob : mc.level.getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class, near, net.minecraft.world.entity.Entity::isSilent)) {
            // The 8-block query box only narrows the search. The sound must also lie inside the
            // mob's bounding box grown by 0.75 on each side, so a 0.6-wide mob counts out to 2.1
            // blocks across.
            if (!(mob instanceof net.minecraft.world.entity.player.Player)
                    && mob.getBoundingBox().inflate(0.75).contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    private static void onTick() {
        Minecraft mc = Minecraft.getInstance();
        // The null checks short-circuit, so holdingMuter always gets a player.
        showing = mc.level != null && mc.player != null && holdingMuter(mc.player);
        if (!showing) {
            // Forgetting every mark when the muter is put away makes the next hold re-mark all
            // nearby silent mobs.
            MARKS.clear();
            return;
        }
        // Marks are refreshed only every 5th tick while the muter is held, and nothing is placed
        // until MutedParticle.sprites has been set.
        if (++ticks % 5 != 0 || MutedParticle.sprites == null) {
            return;
        }
        // Vanilla drops expired particles from the engine; drop them here too.
        MARKS.values().removeIf(p -> !p.isAlive());
        AABB box = mc.player.getBoundingBox().inflate(MARK_RANGE);
        for (LivingEntity mob : mc.level.getEntitiesOfClass(LivingEntity.class, box, Entity::isSilent)) {
            // Players and armor stands never get marks, and each mob id holds at most one live
            // mark.
            if (mob instanceof Player || mob instanceof ArmorStand || MARKS.containsKey(mob.getId())) {
                continue;
            }
            MutedParticle mark = new MutedParticle(mc.level,
                    mob.getX(), MutedParticle.above(mob), mob.getZ(), MutedParticle.sprites, mob);
            mc.particleEngine.add(mark);
            MARKS.put(mob.getId(), mark);
        }
    }

    private static boolean holdingMuter(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof MobMuterItem) {
                return true;
            }
        }
        return false;
    }
}
