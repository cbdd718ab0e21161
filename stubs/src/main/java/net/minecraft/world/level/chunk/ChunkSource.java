// Stand-in for Minecraft's ChunkSource (not served here): a level's chunk provider; here every chunk comes from the level itself.
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * hasChunk always answers true and the load flag is ignored, whereas Minecraft reports unloaded
 * chunks as absent.
 */
public class ChunkSource implements AutoCloseable {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) {
        return level.getChunk(x, z);
    }

    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunk(x, z);
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    public Level getLevel() {
        return level;
    }

    public int getLoadedChunksCount() {
        return level.loadedChunks().size();
    }

    public String gatherStats() {
        return "chunks: " + getLoadedChunksCount();
    }

    @Override
    public void close() {
    }
}
