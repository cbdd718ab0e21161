// Stand-in for Minecraft's ChunkGenerator (not served here): generates no terrain; reports the sea level and the level's height range.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;

/**
 * getFirstFreeHeight always returns the level's minimum Y, unlike Minecraft, which computes it
 * from generated terrain.
 */
public class ChunkGenerator {
    private final net.minecraft.world.level.biome.BiomeSource biomeSource;
    private final int seaLevel;
    private final int minY;
    private final int genDepth;

    public ChunkGenerator(net.minecraft.world.level.biome.BiomeSource biomeSource, int seaLevel, int minY, int genDepth) {
        this.biomeSource = biomeSource;
        this.seaLevel = seaLevel;
        this.minY = minY;
        this.genDepth = genDepth;
    }

    public net.minecraft.world.level.biome.BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    public int getMinY() {
        return minY;
    }

    public int getGenDepth() {
        return genDepth;
    }

    public int getFirstFreeHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type, LevelHeightAccessor level) {
        return level.getMinY();
    }
}
