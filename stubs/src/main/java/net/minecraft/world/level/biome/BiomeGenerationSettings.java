// Stand-in for Minecraft's BiomeGenerationSettings (not served here): a biome's carvers and placed features per generation step.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of(), List.of());

    private final List<Holder<ConfiguredWorldCarver<?>>> carvers;
    private final List<HolderSet<PlacedFeature>> features;

    public BiomeGenerationSettings(List<Holder<ConfiguredWorldCarver<?>>> carvers, List<HolderSet<PlacedFeature>> features) {
        this.carvers = carvers;
        this.features = features;
    }

    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers() {
        return carvers;
    }

    public List<HolderSet<PlacedFeature>> features() {
        return features;
    }
}
