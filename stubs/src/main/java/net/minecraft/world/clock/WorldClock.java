// Stand-in for Minecraft's WorldClock (not served here): a data-driven clock kind (entries of the world_clock registry).
package net.minecraft.world.clock;

public record WorldClock(long ticksPerDay) {
    public WorldClock() {
        this(24000L);
    }
}
