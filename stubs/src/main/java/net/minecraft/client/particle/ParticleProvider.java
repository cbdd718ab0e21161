// Stand-in for Minecraft's ParticleProvider (not served here): makes a client particle for particle options at a place.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    Particle createParticle(T options, ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
            RandomSource random);

    /** Makes a provider from the particle type's sprite set. */
    @FunctionalInterface
    interface Sprite<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
