// Stand-in for Minecraft's Options (not served here): the few client settings read by the mods, with default values.
package net.minecraft.client;

import net.minecraft.server.level.ParticleStatus;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>("options.biomeBlendRadius", 2);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }
}
