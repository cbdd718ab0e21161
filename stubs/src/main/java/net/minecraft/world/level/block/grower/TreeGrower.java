// Stand-in for Minecraft's TreeGrower (not served here): names a sapling's tree features (a second one by chance) and grows one in place.
package net.minecraft.world.level.block.grower;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.data.worldgen.features.TreeFeatures;

public final class TreeGrower {
    public static final TreeGrower OAK = new TreeGrower("oak", 0.1F, Optional.of(TreeFeatures.OAK), Optional.of(TreeFeatures.FANCY_OAK));

    private final String name;
    private final float secondaryChance;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree;
    private final Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryTree;

    public TreeGrower(String name, float secondaryChance, Optional<ResourceKey<ConfiguredFeature<?, ?>>> tree,
                      Optional<ResourceKey<ConfiguredFeature<?, ?>>> secondaryTree) {
        this.name = name;
        this.secondaryChance = secondaryChance;
        this.tree = tree;
        this.secondaryTree = secondaryTree;
    }

    /**
     * Ignores flowers and has no mega or bee-nest variants, unlike Minecraft, which also tries a
     * 2×2 mega tree and prefers flower variants near flowers.
     */
    private ResourceKey<ConfiguredFeature<?, ?>> getConfiguredFeature(RandomSource random, boolean flowers) {
        if (secondaryTree.isPresent() && random.nextFloat() < secondaryChance) return secondaryTree.get();
        return tree.orElse(null);
    }

    /** Grows the tree over the sapling; the sapling stays when the feature is unknown or places nothing. */
    public boolean growTree(ServerLevel level, ChunkGenerator generator, BlockPos pos, BlockState state, RandomSource random) {
        ResourceKey<ConfiguredFeature<?, ?>> key = getConfiguredFeature(random, false);
        if (key == null) return false;
        ConfiguredFeature<?, ?> feature = level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE).getValue(key.identifier());
        if (feature == null) return false;
        // Plain air here; Minecraft puts the position's fluid block there, so a waterlogged
        // sapling leaves water.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_NONE);
        if (feature.place(level, generator, random, pos)) return true;
        level.setBlock(pos, state, Block.UPDATE_NONE);
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
