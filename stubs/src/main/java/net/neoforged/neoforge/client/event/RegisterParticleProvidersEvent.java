// Stand-in for NeoForge's RegisterParticleProvidersEvent (not served here): registers particle providers (made from a sprite set) per particle type.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    public static final Map<ParticleType<?>, ParticleProvider<?>> PROVIDERS = new LinkedHashMap<>();

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
            ParticleProvider.Sprite<T> registration) {
        // Builds the provider at once over a new SpriteSet.Simple that nothing here fills;
        // NeoForge fills the sprite set from the particle definition's textures.
        PROVIDERS.put(type, registration.create(new SpriteSet.Simple()));
    }

    public <T extends ParticleOptions> void registerSpecial(ParticleType<T> type, ParticleProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }
}
