// Stand-in for Minecraft's ParticleOptions (not served here): a particle to spawn (its type plus any data).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
