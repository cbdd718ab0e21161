// Stand-in for Minecraft's Particle (not served here): a client-side particle with position, motion and a lifetime; drawn by no one.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Ages, falls and moves each tick until past its lifetime, then marks itself removed.
 */
public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected int age;
    protected int lifetime = 20;
    protected float gravity;
    protected boolean hasPhysics = true;
    protected float rCol = 1, gCol = 1, bCol = 1, alpha = 1;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        // No friction or block collision here, unlike Minecraft, where velocity decays each tick
        // and particles with hasPhysics stop at blocks.
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
    }

    public void move(double dx, double dy, double dz) { x += dx; y += dy; z += dz; }

    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public int getLifetime() { return lifetime; }
    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    public void setAlpha(float a) { alpha = a; }
    public Particle scale(float s) { return this; }
    public Particle setPower(float p) { return this; }
}
