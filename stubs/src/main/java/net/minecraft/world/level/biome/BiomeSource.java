// Stand-in for Minecraft's BiomeSource (not served here): the biomes a generator can place.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.Holder;

public class BiomeSource {
    private final Supplier<Set<Holder<Biome>>> possible;
    private Set<Holder<Biome>> cached;

    public BiomeSource(Supplier<Set<Holder<Biome>>> possible) {
        this.possible = possible;
    }

    public Set<Holder<Biome>> possibleBiomes() {
        if (cached == null) cached = new LinkedHashSet<>(possible.get());
        return cached;
    }
}
