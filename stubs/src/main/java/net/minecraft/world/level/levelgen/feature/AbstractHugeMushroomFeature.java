// Stand-in for Minecraft's AbstractHugeMushroomFeature (not served here): the huge mushroom feature kind (places nothing here).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class AbstractHugeMushroomFeature extends Feature<FeatureConfiguration> {
}
