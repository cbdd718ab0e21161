// Stand-in for Minecraft's TreeFeatures (not served here): the keys of the tree features saplings grow, and their plain settings.
package net.minecraft.data.worldgen.features;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public final class TreeFeatures {
    /**
     * Only two of Minecraft's tree feature keys are defined in this stub.
     */
    public static final ResourceKey<ConfiguredFeature<?, ?>> OAK = key("oak");
    public static final ResourceKey<ConfiguredFeature<?, ?>> FANCY_OAK = key("fancy_oak");

    private TreeFeatures() {}

    private static ResourceKey<ConfiguredFeature<?, ?>> key(String name) {
        return ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.withDefaultNamespace(name));
    }

    /** The tree features a world's registry holds: trunk height range and leaf radius per tree. */
    public static Map<ResourceKey<ConfiguredFeature<?, ?>>, ConfiguredFeature<?, ?>> defaults() {
        Map<ResourceKey<ConfiguredFeature<?, ?>>, ConfiguredFeature<?, ?>> out = new LinkedHashMap<>();
        TreeFeature tree = new TreeFeature();
        out.put(OAK, new ConfiguredFeature<>(tree, new TreeConfiguration(Blocks.OAK_LOG.defaultBlockState(),
                Blocks.OAK_LEAVES.defaultBlockState(), 4, 2, 2)));
        out.put(FANCY_OAK, new ConfiguredFeature<>(tree, new TreeConfiguration(Blocks.OAK_LOG.defaultBlockState(),
                Blocks.OAK_LEAVES.defaultBlockState(), 6, 3, 3)));
        return out;
    }
}
