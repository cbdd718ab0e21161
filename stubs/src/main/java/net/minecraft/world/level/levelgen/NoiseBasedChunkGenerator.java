// Stand-in for Minecraft's NoiseBasedChunkGenerator (not served here): a generator with noise settings (no terrain is generated here).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource, settings.value().seaLevel(), settings.value().noiseSettings().minY(), settings.value().noiseSettings().height());
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }
}
