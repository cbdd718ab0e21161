// Stand-in for Minecraft's DeltaTracker (not served here): the partial tick between game ticks (fixed here).
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    default float getGameTimeDeltaTicks() { return 1.0F; }

    default float getRealtimeDeltaTicks() { return 1.0F; }

    record Fixed(float partialTick) implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    }
}
