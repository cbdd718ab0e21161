// Stand-in for Minecraft's WorldGenLevel (not served here): the level handed to world-gen features.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
