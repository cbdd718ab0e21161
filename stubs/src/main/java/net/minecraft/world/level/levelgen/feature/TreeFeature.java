// Stand-in for Minecraft's TreeFeature (not served here): the tree feature kind; with a TreeConfiguration it places a trunk
// and a ball of leaves around its top, on soil or grass.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

/**
 * Builds a plain trunk and a rounded leaf cluster from the five TreeConfiguration values, whereas
 * Minecraft uses trunk and foliage placers; any other configuration places nothing.
 */
public class TreeFeature extends Feature<FeatureConfiguration> {
    @Override
    public boolean place(FeaturePlaceContext<FeatureConfiguration> context) {
        if (!(context.config() instanceof TreeConfiguration tree)) return false;
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        RandomSource random = context.random();
        int height = tree.baseHeight() + random.nextInt(tree.randomHeight() + 1);
        for (int y = 1; y <= height; y++) if (!level.getBlockState(origin.above(y)).canBeReplaced()) return false;
        int r = tree.leafRadius();
        BlockPos top = origin.above(height - 1);
        for (int dy = -r + 1; dy <= 1; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz + dy * dy > r * r + 1) continue;
                    BlockPos p = top.offset(dx, dy, dz);
                    if (level.getBlockState(p).canBeReplaced()) level.setBlock(p, tree.leaves(), Block.UPDATE_ALL);
                }
            }
        }
        for (int y = 0; y < height; y++) level.setBlock(origin.above(y), tree.trunk(), Block.UPDATE_ALL);
        return true;
    }
}
