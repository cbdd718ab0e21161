package com.torlevik.natureworkshop.zoo.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The "muted" mark: a sprite held just above a silent mob for as long as it stays silent, alive in
 * the same level, and marks are being shown. Without a mob it is a free mark that drifts upwards and
 * fades out within 30 ticks.
 */
public class MutedParticle extends SingleQuadParticle {
    /** The muted sprite set, recorded when the provider is created. */
    static SpriteSet sprites;

    /**
     * Null makes this a free mark; otherwise the mark follows this mob and ends when it stops
     * qualifying.
     */
    private final @Nullable LivingEntity mob;

    MutedParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, @Nullable LivingEntity mob) {
        // The superclass needs a sprite at construction; pickSprite below replaces it with one
        // from the set.
        super(level, x, y, z, sprites.first());
        this.mob = mob;
        pickSprite(sprites);
        gravity = 0F;
        hasPhysics = false; // holds still over the mob
        xd = yd = zd = 0D;
        quadSize = 0.17F;
        // A mark on a mob ends when the mob stops qualifying; a free mark lives 30 ticks.
        lifetime = (mob != null) ? Integer.MAX_VALUE : 30;
    }

    /** The mark's height: 0.45 above the top of the mob's bounding box. */
    static double above(LivingEntity mob) {
        return mob.getY() + mob.getBbHeight() + 0.45;
    }

    @Override
    public void tick() {
        // Held, not flown: the pose is set directly each tick.
        xo = x;
        yo = y;
        zo = z;

        if (mob == null) {
            // The check reads age before the increment, so a free mark is removed on its 31st
            // tick.
            if (age++ >= lifetime) {
                remove();
            }
            // Drifts slowly upwards and fades over its last ten ticks.
            y += 0.01D;
            // After the increment, age 25 gives (30 - 25) / 10 = 0.5, and any age of 20 or less
            // stays at full opacity.
            alpha = Math.min(1F, (float) (lifetime - age) / 10F);
            return;
        }

        // Follow the mob while it is present, silent, in this level and marks are shown.
        if (!mob.isRemoved() && mob.isSilent() && mob.level() == level && ZooClient.showingMarks()) {
            // Age still counts up, but with a lifetime of Integer.MAX_VALUE it never ends the
            // mark.
            age++;
            setPos(mob.getX(), above(mob), mob.getZ());
            return;
        }
        remove();
    }

    @Override
    protected SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // 0xF000F0 is the packed light value with block and sky light both at 15.
        return 15728880; // full bright: legible in any dark
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet set;

        public Provider(SpriteSet set) {
            this.set = set;
            // The provider only makes free marks, so the set is also kept in the static field for
            // code that builds marks bound to a mob.
            MutedParticle.sprites = set;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                     double x, double y, double z, double dx, double dy, double dz,
                                     RandomSource random) {
            // Always a free mark; the particle type carries no mob.
            return new MutedParticle(level, x, y, z, set, null);
        }
    }
}
