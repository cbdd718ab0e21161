/*
 * Finds which registered blocks have a tint that changes with the biome, by running each block's
 * tint sources over a handful of probe biomes and comparing the colours. detect reads the level's
 * biome registry, asks pickProbes for the probe holders, and gives up with an empty set unless at
 * least two are found. It then tests the default state of every block that has an item with
 * isBiomeTinted, collects the ids of those that vary, and logs the count and the time taken.
 */
package com.torlevik.biomepalette.client;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.tint.BiomeOverrideGetter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Scans the registered blocks for ones whose tint changes with the biome.
 */
public final class TintDetection {

    private static final String[] PREFERRED_PROBES = {
        "plains",
        "swamp",
        "badlands",
        "snowy_taiga",
        "jungle",
        "cherry_grove",
        "mangrove_swamp",
        "desert",
        "dark_forest",
        "meadow"
    };

    /**
     * Caps only the fallback probe list; the preferred list already holds ten names of its own.
     */
    private static final int MAX_PROBE_BIOMES = 10;

    // tint indices 0-2 are probed
    private static final int TINT_INDICES_TO_TEST = 3;

    /**
     * Every probe samples this same origin position, so the position never varies between probes.
     */
    private static final BlockPos ANCHOR = BlockPos.ZERO;

    private TintDetection() {}

    /**
     * Returns the set of block ids judged to be biome-tinted at this level's client
     * state. Empty if the level has too few useful biomes to probe against.
     */
    public static Set<Identifier> detect(ClientLevel level) {
        Registry<Biome> biomeRegistry = level.registryAccess()
                .lookup(Registries.BIOME)
                .orElse(null);
        if (biomeRegistry == null) return Set.of();

        List<Holder<Biome>> probes = pickProbes(biomeRegistry);
        // Comparing needs at least two biomes; with one or none, every colour would just match its
        // own baseline.
        if (probes.size() < 2) return Set.of();

        BlockColors blockColors = Minecraft.getInstance().getBlockColors();
        Set<Identifier> detected = new HashSet<>();

        long start = System.nanoTime();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block == Blocks.AIR) continue;
            // blocks without an item are skipped
            if (block.asItem() == Items.AIR) continue;
            // Only the default state is tested, so a block whose other states alone vary is not
            // detected.
            BlockState state = block.defaultBlockState();
            if (isBiomeTinted(blockColors, level, state, probes)) {
                detected.add(BuiltInRegistries.BLOCK.getKey(block));
            }
        }
        // Nanoseconds are integer-divided to whole milliseconds for the log, so 2,700,000 ns is
        // reported as 2 ms.
        long elapsed = System.nanoTime() - start;
        BiomePalette.LOGGER.info(
                "Biome Palette: detected {} biome-tinted blocks in {} ms",
                detected.size(),
                elapsed / 1_000_000);
        return detected;
    }

    /**
     * Returns true as soon as any tint index from 0 to 2 gives a colour for some probe that
     * differs from the first probe's colour at that index. For example, if index 0 is constant but
     * index 1 gives one value in plains and another in swamp, the result is true at index 1. A
     * missing source gives -1 for every probe, so it never differs.
     */
    private static boolean isBiomeTinted(
            BlockColors colors, ClientLevel level, BlockState state, List<Holder<Biome>> probes) {
        for (int tintIndex = 0; tintIndex < TINT_INDICES_TO_TEST; tintIndex++) {
            boolean first = true;
            int baseline = 0;
            for (Holder<Biome> biome : probes) {
                int color;
                // the block's own tint source is run over the stand-in biome; a source that throws
                // marks the block as not tinted
                try {
                    BlockTintSource source = colors.getTintSource(state, tintIndex);
                    color = source == null
                            ? -1 // no tint source - no signal
                            : BiomeStandIn.with(biome, () -> source.colorInWorld(
                                            state, new BiomeOverrideGetter(level, biome, ANCHOR, state), ANCHOR));
                } catch (Throwable weird) {
                    // A throw ends the whole test at once, even when later tint indices have not
                    // been tried yet.
                    return false;
                }
                if (first) {
                    baseline = color;
                    first = false;
                } else if (color != baseline) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prefers the named vanilla biomes in list order, skipping any the registry lacks. If fewer
     * than two of them exist, it discards them and takes the first ten holders of the registry's
     * id map instead, which may still be fewer than two.
     */
    private static List<Holder<Biome>> pickProbes(Registry<Biome> registry) {
        List<Holder<Biome>> holders = new ArrayList<>();
        for (String path : PREFERRED_PROBES) {
            ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(path));
            registry.get(key).ifPresent(holders::add);
        }
        if (holders.size() < 2) {
            holders.clear();
            for (Holder<Biome> holder : registry.asHolderIdMap()) {
                holders.add(holder);
                if (holders.size() >= MAX_PROBE_BIOMES) break;
            }
        }
        return holders;
    }
}
