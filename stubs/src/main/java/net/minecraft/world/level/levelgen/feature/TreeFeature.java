// Stand-in for Minecraft's TreeFeature (not served here): the tree feature kind (places nothing here).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class TreeFeature extends Feature<FeatureConfiguration> {
}
