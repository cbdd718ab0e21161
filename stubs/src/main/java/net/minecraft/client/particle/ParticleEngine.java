// Stand-in for Minecraft's ParticleEngine (not served here): keeps the client particles added and ticks them.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) { particles.add(particle); }

    public List<Particle> particles() { return particles; }

    public void tick() {
        for (Particle p : List.copyOf(particles)) {
            p.tick();
            if (!p.isAlive()) particles.remove(p);
        }
    }
}
