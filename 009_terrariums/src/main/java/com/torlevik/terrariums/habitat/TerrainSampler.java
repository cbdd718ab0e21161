/*
 * Turns a biome into terrain inside a terrarium habitat and then dresses that terrain with the
 * biome's placed features. request resolves the biome and gets a plan from TerrainForge. It builds
 * the slab on one background thread, then back on the server thread copies it into every slice,
 * raises land from raw-generation features when the result is nearly empty, records whether the
 * site is underground and lays snow. plant reads that stored underground flag, or detects a
 * ceiling, to choose which decoration steps to run. It walks the tank column by column with a
 * per-column placement budget and logs what happened. The static sets and the deep-span cache are
 * shared by every build in the process.
 */
package com.torlevik.terrariums.habitat;

import com.mojang.logging.LogUtils;
import com.torlevik.terrariums.Notices;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Builds a habitat's terrain from a biome's generator output and dresses it with that
 * biome's features.
 */
public final class TerrainSampler {

    private static final int POSITION_CAP = 12;

    /**
     * Only static helpers; no instances are made.
     */
    private TerrainSampler(){}

    /**
     * One thread, so terrain builds run one at a time in the order requested. Daemon, so a build
     * still running does not keep the process alive at shutdown.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Terrariums Terrain");
        t.setDaemon(true);
        return t;
    });

    /**
     * Starts building the terrain for the given biome off the server thread and pastes it
     * into the habitat once done. Returns false if the build could not be started.
     */
    public static boolean request(
            MinecraftServer server, TerrariumBlockEntity be, String biomeId, Set<Vec3i> offsets,
            ServerPlayer player
    ){
        // A malformed id fails quietly with false and no notice to the player, unlike an unknown
        // biome below.
        Identifier id = Identifier.tryParse(biomeId);

        if (id == null) return false;

        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, id);

        // lookupOrThrow throws if the biome registry itself is absent; an unknown key only yields
        // an empty Optional, turned into null here.
        Holder<Biome> biome = server.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(key)
                .orElse(null);

        if (biome == null){
            Notices.show(player, Component.translatable("message.terrariums.biome_not_found"), false);
            return false;
        }

        // A fresh random value for each request is handed to the plan, so two builds of the same
        // biome need not match.
        long nonce = server.overworld().getRandom().nextLong();

        TerrainForge.Plan plan = TerrainForge.plan(server, biome, be.caveOverride(), be.relief(), nonce);

        if (plan == null){
            LogUtils.getLogger().warn("Terrariums: no noise dimension can describe biome {}", id);
            Notices.show(player, Component.translatable("message.terrariums.terrain_failed"), false);
            return false;
        }

        Notices.show(player, Component.translatable("message.terrariums.terrain_working"), false);

        // The slab covers the whole bounding box of the offsets, not only the filled slices. For
        // example, offsets (0,0,0), (1,0,0) and (1,1,0) with size 16 give a span of (2,2,1), so a
        // 32x32x16 slab.
        int size = be.size();

        Vec3i min = minOffset(offsets);

        Vec3i span = spanOf(offsets);

        int width = span.getX() * size;
        int height = span.getY() * size;
        int depth = span.getZ() * size;

        // The build runs on WORKER. orTimeout makes the future fail with a TimeoutException after
        // 60 seconds, though it does not interrupt the worker. whenCompleteAsync with the server
        // as executor moves every world write below onto the server thread.
        CompletableFuture.supplyAsync(() -> {
            long started = System.nanoTime();

            TerrainForge.Slab slab = TerrainForge.build(plan, width, height, depth);

            LogUtils.getLogger().info(
                    "Terrariums: forged {} ({}x{}x{}) from {} {} in {} ms",
                    id, width, height, depth,
                    plan.sourceDim().identifier(), plan.framing(),
                    (System.nanoTime() - started) / 1000000L
            );

            return slab;
        }, WORKER).orTimeout(60L, TimeUnit.SECONDS).whenCompleteAsync((slab, error) -> {
            // The block entity may have been broken while the build ran; its result is then
            // dropped and nobody is told.
            if (be.isRemoved()) return;

            // A null slab without an error is treated as a failure too.
            if (error == null && slab != null){
                // Passing min lets paste map each slice to its place in a slab whose corner is the
                // lowest offset.
                paste(HabitatManager.habitatLevel(server), HabitatManager.originOf(be.habitatId()), offsets, size, min, slab);

                // Biomes whose land is not in the terrain noise come out nearly empty.
                if (empty(HabitatManager.habitatLevel(server), HabitatManager.originOf(be.habitatId()), offsets, size)){
                    // The raising pass gets its own random source seeded from the overworld's,
                    // separate from the build's nonce.
                    raise(
                            HabitatManager.habitatLevel(server), server.overworld().getChunkSource().getGenerator(),
                            biome, HabitatManager.originOf(be.habitatId()), offsets, size,
                            RandomSource.create(server.overworld().getRandom().nextLong())
                    );
                }

                // Stored so that a later plant call can choose underground decoration.
                be.setTerrainUnderground(plan.site().underground());

                be.finishTerrain(player);

                // Runs after paste and raise so that the snow sits on the final surface.
                frostPass(HabitatManager.habitatLevel(server), HabitatManager.originOf(be.habitatId()), offsets, size, biome);

                be.markTerrainChanged();

                Notices.show(player, Component.translatable("message.terrariums.terrain_built"), false);
                return;
            }

            // The error is the trailing argument with no placeholder, so the logger prints it as
            // an exception with its stack trace; on a timeout this is the TimeoutException.
            LogUtils.getLogger().warn("Terrariums: terrain for {} failed", id, error);
            Notices.show(player, Component.translatable("message.terrariums.terrain_failed"), false);
        }, server);

        // True only means the build was started; success or failure reaches the player later as a
        // notice.
        return true;
    }

    /** Lays snow on top of the highest full block of each column where the biome is cold enough. */
    private static void frostPass(
            ServerLevel habitat, BlockPos origin, Set<Vec3i> offsets, int size,
            Holder<Biome> biome
    ){
        // Each column of each slice is scanned on its own, from the slice's top layer down. For
        // stacked slices, the lower slice's highest solid block can also get snow if air lies
        // above it.
        Biome value = biome.value();

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (Vec3i off : offsets){
            BlockPos slice = origin.offset(
                    off.getX() * size,
                    off.getY() * size,
                    off.getZ() * size
            );

            for (int z = 0; z < size; z++)
                for (int x = 0; x < size; x++){
                    int y = size - 1;

                    while (y >= 0){
                        cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);

                        BlockState here = habitat.getBlockState(cursor);

                        // Air is skipped; the first non-air block ends the column's scan whether
                        // or not snow is placed.
                        if (here.isAir()){
                            y--;
                            continue;
                        }

                        // Snow needs a cold enough biome at that height, a block with no fluid (so
                        // not water or a waterlogged block) and a full collision cube to rest on.
                        if (value.coldEnoughToSnow(cursor, 63) && here.getFluidState().isEmpty()
                                && here.isCollisionShapeFullBlock(habitat, cursor)){
                            // For a block on the slice's top layer, the position above lies
                            // outside the slice.
                            BlockPos above = cursor.above();

                            // UPDATE_CLIENTS sends the change to players without triggering
                            // neighbour updates.
                            if (habitat.getBlockState(above).isAir()
                                    && Blocks.SNOW.defaultBlockState().canSurvive(habitat, above))
                                habitat.setBlock(above, Blocks.SNOW.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }

                        break;
                    }
                }
        }
    }

    /**
     * Component-wise minimum, which need not be an offset in the set: {(0,2,0),(1,0,3)} gives
     * (0,0,0).
     */
    private static Vec3i minOffset(Set<Vec3i> offsets){
        int x = Integer.MAX_VALUE;
        int y = Integer.MAX_VALUE;
        int z = Integer.MAX_VALUE;

        for (Vec3i off : offsets){
            x = Math.min(x, off.getX());
            y = Math.min(y, off.getY());
            z = Math.min(z, off.getZ());
        }

        // With no offsets the MAX_VALUE starting values would leak out, so zero is returned
        // instead.
        return offsets.isEmpty() ? Vec3i.ZERO : new Vec3i(x, y, z);
    }

    /** Size of the offsets' bounding box, in slices; at least one on each axis. */
    private static Vec3i spanOf(Set<Vec3i> offsets){
        // Example: offsets (0,0,0) and (2,1,0) have min (0,0,0) and give a span of (3,2,1).
        if (offsets.isEmpty()) return new Vec3i(1, 1, 1);

        Vec3i min = minOffset(offsets);

        int x = 1;
        int y = 1;
        int z = 1;

        for (Vec3i off : offsets){
            x = Math.max(x, off.getX() - min.getX() + 1);
            y = Math.max(y, off.getY() - min.getY() + 1);
            z = Math.max(z, off.getZ() - min.getZ() + 1);
        }

        return new Vec3i(x, y, z);
    }

    /** Copies the built slab into each slice of the habitat. */
    private static void paste(
            ServerLevel habitat, BlockPos origin, Set<Vec3i> offsets, int size, Vec3i min,
            TerrainForge.Slab slab
    ){
        BlockPos.MutableBlockPos to = new BlockPos.MutableBlockPos();

        // try-with-resources closes the writer once every slice is written, including when a write
        // throws.
        try (BulkWriter writer = new BulkWriter(habitat)){
            for (Vec3i off : offsets){
                BlockPos slice = origin.offset(
                        off.getX() * size,
                        off.getY() * size,
                        off.getZ() * size
                );

                // Slab coordinates of this slice's corner. With min (0,0,0), offset (1,0,1) and
                // size 16, the slice reads slab x 16..31, y 0..15 and z 16..31.
                int baseX = (off.getX() - min.getX()) * size;
                int baseY = (off.getY() - min.getY()) * size;
                int baseZ = (off.getZ() - min.getZ()) * size;

                for (int y = 0; y < size; y++)
                    for (int z = 0; z < size; z++)
                        for (int x = 0; x < size; x++){
                            BlockState state = slab.at(baseX + x, baseY + y, baseZ + z);

                            // Null slab entries leave whatever block already stands there.
                            if (state == null) continue;

                            to.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);

                            // Every state passes through clean, so no bedrock or block-entity
                            // block is copied into the habitat.
                            writer.set(to, clean(state));
                        }
            }
        }
    }

    /** Placed features that are never run inside a habitat. */
    private static final Set<String> UNSAFE_FEATURES = Set.of(
            "spawn:patch_zombified_flower"
    );

    /** One warning per feature - re-running the build must not re-print the same list. */
    private static final Set<String> REPORTED_SKIPS = ConcurrentHashMap.newKeySet();


    /**
     * Direct holders have no key, so their id is null and they are never skipped.
     */
    private static boolean unsafeHere(Holder<PlacedFeature> holder) {
        String id = holder.unwrapKey().map(k -> k.identifier().toString()).orElse(null);

        if (id != null && UNSAFE_FEATURES.contains(id)) {
            // add is true only the first time an id is seen, so the log line appears once per
            // process however many builds skip it.
            if (REPORTED_SKIPS.add(id)) {
                LogUtils.getLogger().info(
                        "Terrariums: skipping worldgen feature {} inside habitats — its ground search is unbounded and would hang the server",
                        id
                );
            }

            return true;
        }

        return false;
    }

    /**
     * Decorates the habitat with the biome's features; underground ones when the terrain
     * is underground or roofed over.
     */
    public static void plant(
            MinecraftServer server,
            TerrariumBlockEntity be, String biomeId, Set<Vec3i> offsets
    ){
        // A bad id or an unknown biome makes this a silent no-op.
        Identifier id = Identifier.tryParse(biomeId);

        if (id == null) return;

        Holder<Biome> biome = server.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(ResourceKey.create(Registries.BIOME, id))
                .orElse(null);

        if (biome == null) return;

        ServerLevel habitat = HabitatManager.habitatLevel(server);

        BlockPos origin = HabitatManager.originOf(be.habitatId());

        // Underground decoration is used when the last build recorded an underground site or when
        // the tank's top layer reads as a ceiling.
        decorate(
                habitat, server.overworld().getChunkSource().getGenerator(), biome,
                origin, offsets, be.size(),
                RandomSource.create(server.overworld().getRandom().nextLong()),
                be.terrainUnderground() || enclosed(habitat, origin, offsets, be.size())
        );
    }

    /** Whether the slices hold fewer solid blocks than a tenth of one layer per slice. */
    private static boolean empty(ServerLevel habitat, BlockPos origin, Set<Vec3i> offsets, int size){
        // Counts blocks that are neither air nor carry a fluid, so water and waterlogged blocks do
        // not count as ground.
        int ground = 0;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (Vec3i off : offsets){
            BlockPos slice = origin.offset(
                    off.getX() * size,
                    off.getY() * size,
                    off.getZ() * size
            );

            for (int y = 0; y < size; y++)
                for (int z = 0; z < size; z++)
                    for (int x = 0; x < size; x++){
                        cursor.set(slice.getX() + x, slice.getY() + y, slice.getZ() + z);

                        BlockState state = habitat.getBlockState(cursor);

                        if (state.isAir()) continue;
                        if (!state.getFluidState().isEmpty()) continue;

                        ground++;
                    }
        }

        // Threshold is a tenth of one layer per slice. For size 16 and two slices, 16*16*2 = 512,
        // so fewer than 52 solid blocks counts as empty. With no offsets, max keeps the limit at
        // one layer, so zero ground still reads as empty.
        return ground * 10 < size * size * Math.max(1, offsets.size());
    }

    /**
     * Places the biome's raw-generation features at the centre of each slice, for biomes
     * whose land is not part of the terrain noise.
     */
    private static void raise(
            ServerLevel habitat, ChunkGenerator generator, Holder<Biome> biome,
            BlockPos origin, Set<Vec3i> offsets, int size, RandomSource rng
    ){
        // Features write through a view limited to the tank's box rather than straight into the
        // habitat level.
        WorldGenLevel world = tankWorld(habitat, origin, offsets, size);

        List<HolderSet<PlacedFeature>> steps = biome.value().getGenerationSettings().features();

        // The biome's feature list is indexed by decoration step ordinal; a shorter list or an
        // empty step means there is nothing to raise.
        int raw = GenerationStep.Decoration.RAW_GENERATION.ordinal();

        if (raw >= steps.size() || steps.get(raw).size() == 0) return;

        int placed = 0;

        for (Vec3i off : offsets){
            // For size 16 each feature is anchored 8 blocks in on x and z and 5 blocks above the
            // slice's floor.
            BlockPos centre = origin.offset(
                    off.getX() * size + size / 2,
                    off.getY() * size + size / 3,
                    off.getZ() * size + size / 2
            );

            for (Holder<PlacedFeature> holder : steps.get(raw)){
                if (unsafeHere(holder)) continue;

                try {
                    // The configured feature is placed directly at the anchor, bypassing the
                    // placed feature's modifiers. Every slice tries every feature, all sharing one
                    // random source.
                    if (((PlacedFeature) holder.value()).feature().value()
                            .place(world, generator, rng, centre)){
                        placed++;
                    }
                } catch (Throwable t){
                    LogUtils.getLogger().warn(
                            "Terrariums: {} would not place: {}",
                            holder.unwrapKey().map(k -> k.identifier().toString()).orElse("?"),
                            t.toString()
                    );
                }
            }
        }

        LogUtils.getLogger().info(
                "Terrariums: raised {} piece(s) of land for {} (its land is not in the terrain noise)",
                placed,
                biome.unwrapKey().map(k -> k.identifier().toString()).orElse("?")
        );
    }

    /**
     * Does the shell have a ceiling?
     *
     * Samples every other block of the top layer of the uppermost slices and counts it
     * as a ceiling when more than half of them are neither air nor water.
     */
    private static boolean enclosed(ServerLevel habitat, BlockPos origin, Set<Vec3i> offsets, int size){
        // Only slices with no slice directly above them are sampled, so the ceiling test looks
        // only at the top of each stack.
        int solid = 0;

        int total = 0;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (Vec3i off : offsets){
            if (offsets.contains(new Vec3i(off.getX(), off.getY() + 1, off.getZ()))) continue;

            BlockPos slice = origin.offset(
                    off.getX() * size,
                    off.getY() * size,
                    off.getZ() * size
            );

            // Every second x and z: a size-16 slice gives 8x8 = 64 samples, and more than 32 solid
            // ones mean a ceiling.
            for (int z = 0; z < size; z += 2)
                for (int x = 0; x < size; x += 2){
                    cursor.set(slice.getX() + x, slice.getY() + size - 1, slice.getZ() + z);

                    BlockState state = habitat.getBlockState(cursor);

                    // Only the water block itself counts as open; waterlogged blocks and other
                    // fluids count as solid.
                    if (!state.isAir() && !state.is(Blocks.WATER)) solid++;

                    total++;
                }
        }

        // With no samples at all the answer is false, so a tank with no offsets is never enclosed.
        return total > 0 && solid * 2 > total;
    }

    private static void decorate(
            ServerLevel habitat, ChunkGenerator generator, Holder<Biome> biome,
            BlockPos origin, Set<Vec3i> offsets, int size, RandomSource rng,
            boolean underground
    ){
        // All placements go through this bounded view, while ground probing below reads the
        // habitat level directly.
        WorldGenLevel world = tankWorld(habitat, origin, offsets, size);

        List<HolderSet<PlacedFeature>> steps = biome.value().getGenerationSettings().features();

        // Underground tanks take underground and vegetal decoration; surface tanks take vegetal
        // decoration and top-layer modification.
        int[] wanted = underground
                ? new int[] {
                    GenerationStep.Decoration.UNDERGROUND_DECORATION.ordinal(),
                    GenerationStep.Decoration.VEGETAL_DECORATION.ordinal()
                }
                : new int[] {
                    GenerationStep.Decoration.VEGETAL_DECORATION.ordinal(),
                    GenerationStep.Decoration.TOP_LAYER_MODIFICATION.ordinal()
                };

        List<Holder<PlacedFeature>> pool = new ArrayList<>();

        for (int step : wanted){
            // Skips step ordinals that the biome's feature list is too short to contain.
            if (step < 0 || step >= steps.size()) continue;

            for (Holder<PlacedFeature> holder : steps.get(step)){
                if (unsafeHere(holder)) continue;
                // Surface habitats skip features that only grow well below sea level.
                if (!underground && deepOnly(holder, habitat, generator)) continue;

                pool.add(holder);
            }
        }

        // With nothing left after filtering, nothing is logged either.
        if (pool.isEmpty()) return;

        int placed = 0;
        int outside = 0;
        int refused = 0;
        int threw = 0;
        int noSpot = 0;
        String firstError = null;

        Map<String, Integer> refusedBy = new HashMap<>();

        Set<String> attempted = new HashSet<>();

        Map<String, String> whereRefused = new LinkedHashMap<>();

        // Each column entry is {x, z, lowest y, highest y} in offsets, so foot is the floor of the
        // column's lowest slice.
        for (int[] column : columnsOf(offsets)){
            BlockPos foot = origin.offset(column[0] * size, column[2] * size, column[1] * size);

            // Two stacked slices of size 16 give a reach of 32 blocks.
            int reach = (column[3] - column[2] + 1) * size;

            TankPlacement context = new TankPlacement(habitat, generator, foot, reach);

            // Size 16 gives 256 / 8 = 32 placements per column; size 8 would give 8, raised to the
            // floor of 16. Only successful placements use it up.
            int budget = Math.max(16, size * size / 8);

            // Shuffle the feature order per column.

            List<Holder<PlacedFeature>> order = new ArrayList<>(pool);

            // Seeding a java.util.Random from rng keeps the shuffle tied to the same random source
            // as the placements.
            Collections.shuffle(order, new java.util.Random(rng.nextLong()));

            for (Holder<PlacedFeature> holder : order){
                if (budget <= 0) break;

                List<BlockPos> spots;

                try {
                    // A feature whose modifiers throw counts once as thrown and is never recorded
                    // as attempted.
                    spots = positions((PlacedFeature) holder.value(), context, rng, foot);
                } catch (Throwable t){
                    threw++;

                    if (firstError == null) firstError = t.getClass().getSimpleName() + ": " + t.getMessage();

                    continue;
                }

                ConfiguredFeature<?, ?> configured = ((PlacedFeature) holder.value()).feature().value();

                // Only the path is recorded, so features sharing a path across namespaces count as
                // one.
                attempted.add(holder.unwrapKey().map(k -> k.identifier().getPath()).orElse("?"));

                boolean any = false;

                for (BlockPos spot : spots){
                    if (budget <= 0) break;
                    // The horizontal test covers the one slice footprint of this column;
                    // vertically it covers the column's full reach.
                    if (!inside(spot, foot, size, reach)) { outside++; continue; }

                    any = true;

                    try {
                        if (configured.place(world, generator, rng, spot)){
                            placed++;
                            budget--;
                        } else {
                            refused++;

                            String rn = holder.unwrapKey().map(k -> k.identifier().getPath()).orElse("?");

                            refusedBy.merge(rn, 1, Integer::sum);

                            // Remember the surroundings of the first refusal per feature.
                            if (whereRefused.size() < 6 && !whereRefused.containsKey(rn))
                                whereRefused.put(rn, describe(habitat, spot));
                        }
                    } catch (Throwable t){
                        threw++;
                        if (firstError == null) firstError = t.getClass().getSimpleName() + ": " + t.getMessage();
                    }
                }

                // Every position fell outside the tank: try one ground spot inside it.
                if (!any && !spots.isEmpty()){
                    // Deep-only features get that spot with a chance of reach / span.
                    Integer deepSpan = underground && deepOnly(holder, habitat, generator) ? DEEP_SPANS.get(holder) : null;

                    // A feature spanning 64 heights in a 16-block reach goes ahead only when rng *
                    // 64 < 16, a one-in-four chance. When the span is no larger than the reach it
                    // always goes ahead.
                    if (deepSpan != null && rng.nextFloat() * deepSpan >= reach) continue;

                    // x and z are drawn from 1 to size - 2 to stay off the slice's edge columns;
                    // for size 16 that is 1 to 14. For size 2 or less, both are 1.
                    BlockPos spot = groundIn(
                            habitat, foot, reach,
                            1 + rng.nextInt(Math.max(1, size - 2)),
                            1 + rng.nextInt(Math.max(1, size - 2))
                    );

                    // No air or water block resting on ground was found in that column, so the
                    // feature is counted as having nowhere to stand.
                    if (spot == null){
                        noSpot++;
                        continue;
                    }

                    try {
                        if (configured.place(world, generator, rng, spot)){
                            placed++;
                            budget--;
                        } else {
                            refused++;

                            String rn = holder.unwrapKey().map(k -> k.identifier().getPath()).orElse("?");

                            refusedBy.merge(rn, 1, Integer::sum);

                            if (whereRefused.size() < 6 && !whereRefused.containsKey(rn))
                                whereRefused.put(rn, describe(habitat, spot));
                        }
                    } catch (Throwable t){
                        threw++;
                        if (firstError == null) firstError = t.getClass().getSimpleName() + ": " + t.getMessage();
                    }
                }
            }
        }

        LogUtils.getLogger().info(
                "Terrariums: planted {} ({}) — {} placed, {} declined, {} fell outside, {} threw, {} had nowhere to stand{}",
                biome.unwrapKey().map(k -> k.identifier().toString()).orElse("?"),
                underground ? "underground" : "surface",
                placed, refused, outside, threw, noSpot,
                firstError == null ? "" : " (first: " + firstError + ")"
        );

        if (!whereRefused.isEmpty()){
            // Up to six features, each with the surroundings of its first refusal, in the order
            // the refusals happened.
            String detail = whereRefused.entrySet().stream()
                    .map(e -> e.getKey() + " @" + e.getValue())
                    .reduce((a, b) -> a + " | " + b).orElse("");

            LogUtils.getLogger().info(
                    "Terrariums:   refused at — {}",
                    detail
            );
        }

        if (!refusedBy.isEmpty()){
            // The five features refused most often, highest count first.
            String worst = refusedBy.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(5)
                    .map(e -> e.getKey() + " x" + e.getValue())
                    .reduce((a, b) -> a + ", " + b).orElse("");

            LogUtils.getLogger().info(
                    "Terrariums:   most declined — {}",
                    worst
            );
        }

        // List the features of the wanted steps that were never attempted.
        StringBuilder missed = new StringBuilder();

        // Anything filtered out as unsafe or deep-only, cut off by the budget or failing in its
        // modifiers shows up here. The list stops growing once it passes 90 characters.
        for (int step : wanted){
            if (step < 0 || step >= steps.size()) continue;

            for (Holder<PlacedFeature> holder : steps.get(step)){
                String name = holder.unwrapKey().map(k -> k.identifier().getPath()).orElse("?");

                if (attempted.contains(name)) continue;
                if (missed.length() > 90) break;

                if (missed.length() > 0) missed.append(", ");
                missed.append(name);
            }
        }

        if (missed.length() > 0)
            LogUtils.getLogger().info("Terrariums:   never tried — {}", missed);
    }

    /** The positions a placed feature's modifiers would hand it, one modifier at a time. */
    private static List<BlockPos> positions(
            PlacedFeature placed, PlacementContext context,
            RandomSource rng, BlockPos anchor
    ){
        // Starts from the single anchor and expands it through each modifier in order, so a count
        // modifier of 4 followed by a spread gives 4 positions.
        Stream<BlockPos> stream = Stream.of(anchor);

        for (PlacementModifier modifier : placed.placement()){
            if (modifier instanceof BiomeFilter) continue; // biome checks are skipped inside habitats

            // Each modifier's callback output is collected into a list, because modify pushes
            // positions rather than returning them.
            stream = stream.flatMap(pos -> {
                List<BlockPos> out = new ArrayList<>();

                modifier.modify(context, rng, pos, out::add);

                return out.stream();
            });
        }

        // The stream is lazy, so the limit of 12 also stops later modifiers from being run once
        // enough positions are found.
        return stream.limit(12).toList();
    }


    /**
     * The tank's footprint as columns: for each x,z in it, the lowest and highest offset
     * filled there.
     */
    private static List<int[]> columnsOf(Set<Vec3i> offsets){
        // Insertion order follows the set's iteration order, which decides the order columns are
        // decorated in.
        Map<Long, int[]> byColumn = new LinkedHashMap<>();

        for (Vec3i off : offsets){
            // x goes in the high 32 bits and z in the low 32 bits. The mask keeps a negative z
            // from spilling its sign into x: x=1, z=-1 becomes 0x00000001FFFFFFFF.
            long key = ((long) off.getX() << 32) ^ (off.getZ() & 0xFFFFFFFFL);

            int[] range = byColumn.get(key);

            // A column seen once starts with equal lowest and highest y; later offsets with the
            // same x and z widen it.
            if (range == null) byColumn.put(key, new int[] { off.getX(), off.getZ(), off.getY(), off.getY() });
            else {
                range[2] = Math.min(range[2], off.getY());
                range[3] = Math.max(range[3], off.getY());
            }
        }

        return new ArrayList<>(byColumn.values());
    }

    /**
     * A generation view onto the habitat, bounded to the box around the tank's offsets
     * with 48 blocks of headroom above it.
     */
    private static WorldGenLevel tankWorld(ServerLevel habitat, BlockPos origin, Set<Vec3i> offsets, int size){
        // Bounds are kept in offsets and turned into blocks only when the box is built.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;

        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (Vec3i off : offsets){
            minX = Math.min(minX, off.getX());
            maxX = Math.max(maxX, off.getX());

            minY = Math.min(minY, off.getY());
            maxY = Math.max(maxY, off.getY());

            minZ = Math.min(minZ, off.getZ());
            maxZ = Math.max(maxZ, off.getZ());
        }

        // Maximum corners are inclusive. Offsets 0..1 with size 16 span blocks 0..31 from the
        // origin on that axis, and the top gets 48 blocks more.
        return TankWorld.around(habitat, new net.minecraft.world.level.levelgen.structure.BoundingBox(
                origin.getX() + minX * size, origin.getY() + minY * size, origin.getZ() + minZ * size,
                origin.getX() + (maxX + 1) * size - 1, origin.getY() + (maxY + 1) * size - 1 + 48, origin.getZ() + (maxZ + 1) * size - 1
        ));
    }

    private static boolean inside(BlockPos pos, BlockPos foot, int size, int reach){
        // Half-open ranges: one slice wide on x and z, reach blocks tall from the foot.
        return pos.getX() >= foot.getX() && pos.getX() < foot.getX() + size
                && pos.getZ() >= foot.getZ() && pos.getZ() < foot.getZ() + size
                && pos.getY() >= foot.getY() && pos.getY() < foot.getY() + reach;
    }

    /** Vertical span of each feature found to be deep-only, as sampled by deepOnly. */
    private static final Map<Holder<PlacedFeature>, Integer> DEEP_SPANS = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** One warning per feature - re-running the build must not re-print the same list. */
    private static final Set<String> REPORTED_DEEP = ConcurrentHashMap.newKeySet();

    /**
     * Is a feature one that only ever grows under the surface?
     *
     * Samples the feature's height-range modifiers against the overworld's noise
     * settings; it counts as deep-only when every sampled height is more than 8 blocks
     * below sea level.
     */
    private static boolean deepOnly(Holder<PlacedFeature> holder, ServerLevel habitat, ChunkGenerator generator){
        // One-element arrays let the lambda below update the running highest and lowest sampled
        // heights.
        boolean anchored = false;

        int[] top = { Integer.MIN_VALUE };

        int[] low = { Integer.MAX_VALUE };

        net.minecraft.world.level.levelgen.NoiseGeneratorSettings overworld;

        // If the overworld noise settings cannot be found, every feature is treated as not
        // deep-only.
        try {
            overworld = habitat.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS)
                    .getOrThrow(net.minecraft.world.level.levelgen.NoiseGeneratorSettings.OVERWORLD).value();
        } catch (Throwable t){
            return false;
        }

        PlacementContext heights = new SourceHeights(
                habitat, generator,
                overworld.noiseSettings().minY(),
                overworld.noiseSettings().height()
        );

        // A fixed seed makes repeated checks of one feature sample the same heights and reach the
        // same answer.
        RandomSource rng = RandomSource.create(0x5EEDL);

        // Only height-range modifiers are sampled, each 32 times from the origin. A feature
        // without one is never deep-only.
        for (PlacementModifier modifier : ((PlacedFeature) holder.value()).placement()){
            if (!(modifier instanceof HeightRangePlacement)) continue;

            anchored = true;

            for (int i = 0; i < 32; i++){
                try {
                    modifier.modify(heights, rng, BlockPos.ZERO, p -> {
                        top[0] = Math.max(top[0], p.getY());
                        low[0] = Math.min(low[0], p.getY());
                    });
                } catch (Throwable t){
                    return false;
                }
            }
        }

        // With sea level 63, a feature is deep-only when its highest sampled y is 54 or lower.
        if (anchored && top[0] < overworld.seaLevel() - 8){
            String id = holder.unwrapKey().map(k -> k.identifier().toString()).orElse("?");

            // The inclusive height span: top 0 and low -64 give 65. The min guards the case where
            // nothing was sampled and low kept its starting value.
            DEEP_SPANS.put(holder, top[0] - Math.min(low[0], top[0]) + 1);

            if (REPORTED_DEEP.add(id))
                LogUtils.getLogger().info(
                        "Terrariums: leaving {} out of surface tanks - it only grows below y={}",
                        id, top[0] + 1
                );

            return true;
        }

        return false;
    }

    /** A placement context that reports the given generation height range. */
    private static final class SourceHeights extends PlacementContext {
        /**
         * Overriding only these two methods makes height providers resolve against the overworld's
         * vertical range instead of the habitat level's.
         */
        private final int minY;

        private final int depth;

        SourceHeights(ServerLevel habitat, ChunkGenerator generator, int minY, int depth){
            // The empty Optional stands for having no chunk at hand; only the height range is
            // asked of this context.
            super(habitat, generator, Optional.empty());

            this.minY = minY;

            this.depth = depth;
        }

        @Override public int getMinGenY(){ return minY; }

        @Override public int getGenDepth(){ return depth; }
    }

    /**
     * Heights as answered inside this tank's column: the first block matching the
     * heightmap, scanning down from the column's top; the column's foot if none does.
     */
    private static final class TankPlacement extends PlacementContext {
        private final ServerLevel habitat;

        private final BlockPos foot;

        private final int reach;

        TankPlacement(ServerLevel habitat, ChunkGenerator generator, BlockPos foot, int reach){
            super(habitat, generator, Optional.empty());

            this.habitat = habitat;

            this.foot = foot;

            this.reach = reach;
        }

        @Override
        public int getHeight(Heightmap.Types type, int x, int z){
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

            // Scans from the column's top block down to its foot. The first block the heightmap
            // type accepts makes the height the block above it, so surface features land inside
            // the tank instead of on the habitat's real heightmap.
            for (int y = foot.getY() + reach - 1; y >= foot.getY(); y--){
                cursor.set(x, y, z);

                if (type.isOpaque().test(habitat.getBlockState(cursor))) return y + 1;
            }

            // A column with nothing matching reports its foot, the bottom of the lowest slice.
            return foot.getY();
        }
    }

    /** Is there standable ground in any of up to 12 randomly probed columns? */
    private static boolean standable(ServerLevel habitat, BlockPos foot, int reach, int size, RandomSource rng){
        // Uses the same inset 1..size-2 range as the decorate fallback.
        for (int probe = 0; probe < 12; probe++){
            int x = 1 + rng.nextInt(Math.max(1, size - 2));
            int z = 1 + rng.nextInt(Math.max(1, size - 2));

            if (groundIn(habitat, foot, reach, x, z) != null) return true;
        }

        return false;
    }

    /** What is at, above and below a refused position - for telling one refusal from another. */
    private static String describe(ServerLevel habitat, BlockPos spot){
        // Block paths below, at and above the spot with its y, for example a grass_block path,
        // then air and air at a given y.
        return name(habitat, spot.below()) + "/" + name(habitat, spot) + "/" + name(habitat, spot.above())
                + " y" + spot.getY();
    }

    private static String name(ServerLevel habitat, BlockPos pos){
        net.minecraft.world.level.block.state.BlockState st = habitat.getBlockState(pos);

        // Only the path is kept; the namespace is dropped.
        Identifier key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(st.getBlock());

        return key == null ? "?" : key.getPath();
    }

    /** The highest air or water block in this column that rests on something else, scanning down from the top. */
    @Nullable
    private static BlockPos groundIn(ServerLevel habitat, BlockPos foot, int reach, int x, int z){
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // y stops at 1 so the block below is always within the column. A water block counts as
        // open, so a result may be a spot in water that rests on the sea bed.
        for (int y = reach - 1; y > 0; y--){
            cursor.set(foot.getX() + x, foot.getY() + y, foot.getZ() + z);

            net.minecraft.world.level.block.state.BlockState here = habitat.getBlockState(cursor);

            if (!here.isAir() && !here.is(Blocks.WATER)) continue;

            net.minecraft.world.level.block.state.BlockState below = habitat.getBlockState(cursor.below());

            if (below.isAir() || below.is(Blocks.WATER)) continue;

            // Copied out because cursor is mutable and reused.
            return cursor.immutable();
        }

        return null;
    }

    /**
     * Strip what is unsafe to carry into a habitat from a sampled state: bedrock becomes
     * stone and blocks with block entities become air.
     */
    private static BlockState clean(BlockState state){
        // Only these two rules are applied; every other state, fluids included, passes through
        // unchanged.
        if (state.is(Blocks.BEDROCK)) return Blocks.STONE.defaultBlockState();

        return state.hasBlockEntity() ? Blocks.AIR.defaultBlockState() : state;
    }
}
