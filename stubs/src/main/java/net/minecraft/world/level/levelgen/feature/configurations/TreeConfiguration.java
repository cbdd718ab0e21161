// Stand-in for Minecraft's TreeConfiguration (not served here): a tree's trunk and leaves, trunk height (base plus a random part) and leaf radius.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

public record TreeConfiguration(BlockState trunk, BlockState leaves, int baseHeight, int randomHeight, int leafRadius)
        implements FeatureConfiguration {
}
