package com.torlevik.terrariums.habitat;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * Forges a small block of terrain for a biome: a plan picks the noise dimension that produces the
 * biome and how to frame it (a surface with sky, a sea floor, or a cave), and the build lays out
 * rolling ground in the biome's materials. The build is pure and runs off the server thread.
 */
public final class TerrainForge {

    private TerrainForge() {}

    /** Where the biome is found: a natural spot in its dimension, and whether it lies underground. */
    public record Site(boolean natural, int x, int z, int baseY, boolean underground) {}

    /** Everything a build needs, gathered on the server thread. */
    public record Plan(ResourceKey<Level> sourceDim, NoiseGeneratorSettings settings, LevelHeightAccessor heights,
                       Site site, String framing, BlockState top, BlockState under, BlockState stone,
                       BlockState fluid, boolean frozen, int relief, long seed) {}

    /** The forged blocks, x fastest, then z, then y; null where nothing is placed. */
    public record Slab(int width, int height, int depth, BlockState[] blocks) {
        @Nullable
        public BlockState at(int x, int y, int z) {
            if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= depth) return null;
            // The index runs x fastest, then z, then y. Coordinates outside the slab read as null.
            return blocks[x + z * width + y * width * depth];
        }
    }

    /**
     * The plan for a biome, or null when no noise-based dimension of the server produces it.
     * {@code caveOverride} forces (true) or forbids (false) the cave framing; {@code relief} above
     * zero flattens the ground.
     */
    @Nullable
    public static Plan plan(MinecraftServer server, Holder<Biome> biome, @Nullable Boolean caveOverride,
                            int relief, long nonce) {
        ServerLevel source = null;
        NoiseGeneratorSettings settings = null;
        boolean natural = false;
        for (ServerLevel level : server.getAllLevels()) {
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            if (!(generator instanceof NoiseBasedChunkGenerator noise)) continue;
            boolean has = generator.getBiomeSource().possibleBiomes().contains(biome);
            // The first noise-based level is kept as a fallback. It is replaced once by the first
            // level whose biome source lists the biome, and after that never again.
            if (source == null || has && !natural) {
                source = level;
                settings = noise.generatorSettings().value();
                natural = has;
            }
        }
        if (source == null) return null;

        // An override wins. Otherwise, nether-tagged biomes and ids whose path contains "cave" or
        // "deep_dark" are framed as caves.
        boolean cave = caveOverride != null ? caveOverride
                : biome.is(BiomeTags.IS_NETHER) || biome.unwrapKey()
                    .map(k -> k.identifier().getPath().contains("cave") || k.identifier().getPath().contains("deep_dark"))
                    .orElse(false);
        // A cave is never framed as sea floor, even for an ocean-tagged biome.
        boolean sea = !cave && biome.is(BiomeTags.IS_OCEAN);
        String framing = cave ? "cave" : sea ? "sea floor" : "surface";
        // The site is fixed at x = z = 0, with the base at the dimension's sea level.
        Site site = new Site(natural, 0, 0, settings.seaLevel(), cave);

        String path = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        BlockState stone = settings.defaultBlock();
        BlockState fluid = settings.defaultFluid();
        BlockState top, under;
        // The first matching test wins, so a path containing both "desert" and "river" gets sand.
        // A cave biome only falls through to bare stone when no earlier name test matches.
        if (path.contains("desert") || path.contains("beach")) {
            top = Blocks.SAND.defaultBlockState(); under = Blocks.SANDSTONE.defaultBlockState();
        } else if (path.contains("badlands")) {
            top = Blocks.RED_SAND.defaultBlockState(); under = Blocks.TERRACOTTA.defaultBlockState();
        } else if (path.contains("mushroom")) {
            top = Blocks.MYCELIUM.defaultBlockState(); under = Blocks.DIRT.defaultBlockState();
        } else if (sea || path.contains("river")) {
            top = Blocks.GRAVEL.defaultBlockState(); under = Blocks.SAND.defaultBlockState();
        } else if (path.contains("swamp") || path.contains("mangrove")) {
            top = Blocks.MUD.defaultBlockState(); under = Blocks.DIRT.defaultBlockState();
        } else if (cave) {
            top = stone; under = stone;
        } else {
            top = Blocks.GRASS_BLOCK.defaultBlockState(); under = Blocks.DIRT.defaultBlockState();
        }
        // Snow is tested once, at the origin column at sea-level height.
        boolean frozen = biome.value().coldEnoughToSnow(net.minecraft.core.BlockPos.ZERO.above(settings.seaLevel()), settings.seaLevel());
        return new Plan(source.dimension(), settings, source, site, framing, top, under, stone, fluid,
                frozen, relief, nonce);
    }

    /**
     * Lays out the terrain: a smooth height field from the plan's seed, stone under a few layers
     * of the biome's soil, water up to the fill line in sea framings, and a rock ceiling in caves.
     */
    public static Slab build(Plan plan, int width, int height, int depth) {
        BlockState[] blocks = new BlockState[width * height * depth];
        RandomSource rng = RandomSource.create(plan.seed());
        // Bumps of a coarse value grid, bilinearly smoothed.
        int cell = Math.max(4, Math.min(width, depth) / 2);
        int gw = width / cell + 2, gd = depth / cell + 2;
        float[] grid = new float[gw * gd];
        for (int i = 0; i < grid.length; i++) grid[i] = rng.nextFloat();
        // A positive relief gives amplitude 0, which is flat ground. Otherwise the bumps reach
        // height / 6, at least 1. For example, height 24 gives ±4.
        float amplitude = plan.relief() > 0 ? 0f : Math.max(1f, height / 6f);
        float ground = plan.framing().equals("cave") ? height * 0.3f : height * 0.4f;
        // Fill -1 means no water, since y < fill never holds.
        int fill = plan.framing().equals("sea floor") ? (int) (height * 0.85f) : -1;
        int ceiling = plan.framing().equals("cave") ? (int) (height * 0.85f) : height;
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                float gx = (float) x / cell, gz = (float) z / cell;
                int ix = (int) gx, iz = (int) gz;
                float fx = gx - ix, fz = gz - iz;
                float a = grid[ix + iz * gw], b = grid[ix + 1 + iz * gw];
                float c = grid[ix + (iz + 1) * gw], d = grid[ix + 1 + (iz + 1) * gw];
                float h = (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
                // h lies between 0 and 1 and is spread to ±amplitude around the ground line. For
                // example, ground 12, amplitude 5 and h 0.9 give 16. The result is clamped to
                // 1..height-1, so there is always one soil block and one block above it.
                int surface = Math.max(1, Math.min(height - 1, Math.round(ground + (h - 0.5f) * 2f * amplitude)));
                for (int y = 0; y < height; y++) {
                    BlockState state;
                    // The order of these tests matters. From the bottom up: stone, two under
                    // layers, one top block at surface-1, then the cave ceiling, which is checked
                    // before water so water never replaces it. Snow goes only at y == surface, on
                    // dry, non-cave, frozen ground.
                    if (y < surface - 3) state = plan.stone();
                    else if (y < surface - 1) state = plan.under();
                    else if (y < surface) state = plan.top();
                    else if (y >= ceiling) state = plan.stone();
                    else if (y < fill) state = plan.fluid();
                    else if (y == surface && plan.frozen() && fill < 0 && !plan.framing().equals("cave"))
                        state = Blocks.SNOW.defaultBlockState();
                    else state = Blocks.AIR.defaultBlockState();
                    blocks[x + z * width + y * width * depth] = state;
                }
            }
        }
        return new Slab(width, height, depth, blocks);
    }
}
