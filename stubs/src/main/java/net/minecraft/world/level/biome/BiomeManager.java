// Stand-in for Minecraft's BiomeManager (not served here): looks up the biome of a block position from its 4x4x4 cell.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }

    private final NoiseBiomeSource source;

    public BiomeManager(NoiseBiomeSource source) {
        this.source = source;
    }

    /**
     * Plain shift by 2, without the seeded fuzzy zoom Minecraft uses to pick among neighbouring
     * cells.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    public Holder<Biome> getNoiseBiomeAtPosition(double x, double y, double z) {
        return source.getNoiseBiome(((int) Math.floor(x)) >> 2, ((int) Math.floor(y)) >> 2, ((int) Math.floor(z)) >> 2);
    }

    public Holder<Biome> getNoiseBiomeAtQuart(int x, int y, int z) {
        return source.getNoiseBiome(x, y, z);
    }

    public BiomeManager withDifferentSource(NoiseBiomeSource other) {
        return new BiomeManager(other);
    }
}
