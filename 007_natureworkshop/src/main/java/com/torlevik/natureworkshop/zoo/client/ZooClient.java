package com.torlevik.natureworkshop.zoo.client;

import com.torlevik.natureworkshop.zoo.Zoo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side glue: screens opened and answered from the server, plus
 * the muting of silenced mobs' sounds and the marks shown over them.
 */
@EventBusSubscriber(modid = "natureworkshop", value = Dist.CLIENT)
public final class ZooClient {

    private ZooClient() {
    }

    /**
     * A pick from the world: the server names the sampled mob's type and
     * tag, and the open picker fills its form in.
     */
    public static void sampled(String type, CompoundTag look) {
        // If the picker was closed before the answer came, the sample is dropped.
        if (Minecraft.getInstance().screen instanceof MobPickerScreen picker) {
            picker.sampled(type, look);
        }
    }

    public static void openSoundboard(BlockPos pos) {
        Minecraft.getInstance().setScreen(new SoundboardScreen(null, pos));
    }

    public static void openCatalogue(@Nullable Identifier mob) {
        Minecraft.getInstance().setScreen(new CatalogueScreen(mob));
    }

    /**
     * The habitat answer, landing on a catalogue that may have been
     * closed by the time it arrives.
     */
    public static void habitat(String kind, java.util.List<String> biomes) {
        if (Minecraft.getInstance().screen instanceof CatalogueScreen catalogue) {
            catalogue.habitat(kind, biomes);
        }
    }

    /**
     * Keying by entity id keeps one mark per mob across passes.
     */
    private static final Map<Integer, MutedParticle> MARKS =
            new HashMap<>(); // entity id -> its particle

    // How far around the player silenced mobs get a mark.
    private static final double MARK_RANGE = 24;

    private static boolean showing;   // read through showingMarks()
    private static int ticks;

    /**
     * Package-private so the particles can read it.
     */
    static boolean showingMarks() {
        return showing;
    }

    /**
     * Drops hostile, neutral and ambient sounds that come from a
     * silenced mob.
     */
    @SubscribeEvent
    public static void onSound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        Minecraft mc = Minecraft.getInstance();
        // Sounds relative to the listener have no place in the world, so they cannot be traced to
        // a mob. A null sound also ends the check here.
        if (sound == null || mc.level == null || sound.isRelative()) {
            return;
        }
        net.minecraft.sounds.SoundSource source = sound.getSource();
        if (source != net.minecraft.sounds.SoundSource.HOSTILE
                && source != net.minecraft.sounds.SoundSource.NEUTRAL
                && source != net.minecraft.sounds.SoundSource.AMBIENT) {
            return;
        }
        double x = sound.getX(), y = sound.getY(), z = sound.getZ();
        // The 4-block box only narrows the search. The real test below needs the sound to lie
        // within 0.75 of a silenced mob's box.
        AABB near = new AABB(x - 4, y - 4, z - 4, x + 4, y + 4, z + 4);
        for (LivingEntity mob : mc.level.getEntitiesOfClass(
                LivingEntity.class, near, LivingEntity::isSilent)) {
            // Players are never muted, even when silent.
            if (mob instanceof net.minecraft.world.entity.player.Player
                    || !mob.getBoundingBox().inflate(0.75).contains(x, y, z)) {
                continue;
            }
            event.setSound(null);   // the sound comes from a silenced mob
            return;
        }
    }

    // Every fifth tick, while the muter is held, marks silenced mobs
    // around the player that have no mark yet.
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        showing = mc.level != null && mc.player != null && holdingMuter(mc.player);
        if (!showing) {
            MARKS.clear();   // muter not held; forget all marks
            return;
        }
        // The counter only advances while the muter is held, so a pass runs on every fifth tick of
        // holding. Until sprites are set, no mark can be built.
        if (++ticks % 5 != 0 || MutedParticle.sprites == null) {
            return;   // off-tick, or sprites not registered yet
        }

        // Dropping an expired mark frees its mob's id, so that mob is marked again on this pass.
        MARKS.values().removeIf(p -> !p.isAlive()); // particles that have expired

        AABB reach = mc.player.getBoundingBox().inflate(MARK_RANGE);
        for (LivingEntity mob : mc.level.getEntitiesOfClass(
                LivingEntity.class, reach, LivingEntity::isSilent)) {
            // Armor stands are never marked, though sounds near them can still be muted above.
            if (mob instanceof net.minecraft.world.entity.player.Player
                    || mob instanceof net.minecraft.world.entity.decoration.ArmorStand
                    || MARKS.containsKey(mob.getId())) {
                continue;
            }
            MutedParticle mark = new MutedParticle(
                    mc.level, mob.getX(), MutedParticle.above(mob), mob.getZ(),
                    MutedParticle.sprites, mob);
            mc.particleEngine.add(mark);
            MARKS.put(mob.getId(), mark);
        }
    }

    /**
     * Both the main hand and the off hand count.
     */
    private static boolean holdingMuter(net.minecraft.world.entity.player.Player player) {
        for (net.minecraft.world.InteractionHand hand :
                net.minecraft.world.InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof com.torlevik.natureworkshop.zoo.MobMuterItem) {
                return true;
            }
        }
        return false;
    }

    @EventBusSubscriber(modid = "natureworkshop", value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void particles(RegisterParticleProvidersEvent event) {
            event.registerSpriteSet(Zoo.MUTED.get(), MutedParticle.Provider::new);
        }
    }
}
