// Stand-in for Minecraft's LevelEvent (not served here): ids of level events (sounds/particles) passed to Level.levelEvent.
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int SOUND_DISPENSER_DISPENSE = 1000;
    public static final int PARTICLES_DESTROY_BLOCK = 2001;
    public static final int PARTICLES_PLANT_GROWTH = 1505;

    private LevelEvent() {}
}
