// Stand-in for Minecraft's BiomeFilter (not served here): keeps a position (biome checks are not simulated).
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class BiomeFilter extends PlacementModifier {
    private static final BiomeFilter INSTANCE = new BiomeFilter();

    public static BiomeFilter biome() {
        return INSTANCE;
    }

    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos origin, Consumer<BlockPos> output) {
        // Always kept here; Minecraft drops positions whose biome lacks the feature.
        output.accept(origin);
    }
}
