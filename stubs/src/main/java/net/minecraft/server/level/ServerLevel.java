// Stand-in for Minecraft's ServerLevel (not served here): the server side of a level; ticks block/entity/scheduled
// ticks and keeps saved data (SavedDataStorage under <world>/<dimension folder>/data).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private SavedDataStorage dataStorage;
    private final List<ScheduledTick> scheduled = new ArrayList<>();

    private record ScheduledTick(BlockPos pos, @Nullable Block block, @Nullable Fluid fluid, long due) {
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, long seed) {
        this(server, dimension, dimensionType, seed, null);
    }

    /** A level with the given generator (null: a noise generator with the overworld settings over every registered biome). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, long seed,
                       @Nullable ChunkGenerator generator) {
        super(dimension, server.registryAccess(), dimensionType, false);
        this.server = server;
        this.seed = seed;
        if (generator == null) {
            var biomes = new net.minecraft.world.level.biome.BiomeSource(() -> {
                java.util.Set<Holder<net.minecraft.world.level.biome.Biome>> all = new java.util.LinkedHashSet<>();
                registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BIOME).listElements().forEach(all::add);
                return all;
            });
            generator = new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator(biomes,
                    Holder.direct(net.minecraft.world.level.levelgen.NoiseGeneratorSettings.overworld()));
        }
        this.chunkSource = new ServerChunkCache(this, generator);
        this.respawnData = net.minecraft.world.level.storage.LevelData.RespawnData.of(dimension, new BlockPos(0, 64, 0), 0.0F, 0.0F);
    }

    private net.minecraft.world.level.storage.LevelData.RespawnData respawnData;

    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(net.minecraft.world.level.storage.LevelData.RespawnData data) {
        this.respawnData = data;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public SavedDataStorage getDataStorage() {
        if (dataStorage == null) {
            dataStorage = new SavedDataStorage(
                    DimensionType.getStorageFolder(dimension(), server.getWorldPath(LevelResource.ROOT)).resolve("data"), this);
        }
        return dataStorage;
    }

    /** Writes dirty saved data. */
    public void save(@Nullable Object progress, boolean flush, boolean skip) {
        if (!skip) getDataStorage().saveAndJoin();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) (List<?>) super.players().stream().filter(p -> p instanceof ServerPlayer).toList();
    }

    @Nullable
    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> l = players();
        // Any player can be picked here, alive or dead; Minecraft chooses only among living
        // players.
        return l.isEmpty() ? null : l.get(random.nextInt(l.size()));
    }

    // ---- particles: counted, not shown ----
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Nothing is sent and every player counts, however far away; Minecraft sends the packet
        // only to players in range and returns how many got it.
        return players().size();
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y,
                                                         double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
                                                             double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Always true here; Minecraft returns true only when the player is close enough to be sent
        // the particle.
        return true;
    }

    // ---- ticking ----
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduled.add(new ScheduledTick(pos.immutable(), block, null, getGameTime() + delay));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduled.add(new ScheduledTick(pos.immutable(), null, fluid, getGameTime() + delay));
    }

    /** Random ticks as the default randomTickSpeed gives them: three random blocks of each chunk section a tick. */
    private final net.minecraft.util.RandomSource tickPicks = net.minecraft.util.RandomSource.create(20L); // its own, so picking blocks leaves the level's random as it was
    private void randomTicks() {
        for (net.minecraft.world.level.chunk.LevelChunk chunk : List.copyOf(loadedChunks())) {
            var sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                if (sections[i] == null || !sections[i].isRandomlyTicking()) continue;
                for (int n = 0; n < 3; n++) {
                    BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + tickPicks.nextInt(16),
                            chunk.getMinY() + i * 16 + tickPicks.nextInt(16), chunk.getPos().getMinBlockZ() + tickPicks.nextInt(16));
                    BlockState state = getBlockState(pos);
                    // Only the block is ticked; Minecraft also random-ticks the block's fluid
                    // state when that fluid ticks randomly.
                    if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
                }
            }
        }
    }

    /**
     * Minecraft's natural spawning, creatures only: every 400 ticks (its creature period), in each chunk within 8 chunks of a
     * player, one try at a random column's top: on a grass block at least 24 blocks from the player, while fewer than 10
     * creatures (the cap) are about, a creature of the biome's list spawns there (NATURAL, through the finalize-spawn hook).
     */
    private final net.minecraft.util.RandomSource spawnPicks = net.minecraft.util.RandomSource.create(21L); // its own, as tickPicks
    private void spawnCreatures() {
        if (gameTime % 400 != 0) return;
        var creature = net.minecraft.world.entity.MobCategory.CREATURE;
        var natural = net.minecraft.world.entity.EntitySpawnReason.NATURAL;
        for (ServerPlayer player : players()) {
            for (net.minecraft.world.level.chunk.LevelChunk chunk : List.copyOf(loadedChunks())) {
                var at = chunk.getPos();
                if (Math.abs(at.x() - (player.getBlockX() >> 4)) > 8 || Math.abs(at.z() - (player.getBlockZ() >> 4)) > 8) continue;
                if (getAllEntities().stream().filter(e -> !e.isRemoved() && e.getType().getCategory() == creature).count() >= 10) return;
                int x = at.getMinBlockX() + spawnPicks.nextInt(16), z = at.getMinBlockZ() + spawnPicks.nextInt(16);
                BlockPos pos = new BlockPos(x, getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z), z);
                if (!getBlockState(pos.below()).is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                        || player.distanceToSqr(x + 0.5, pos.getY(), z + 0.5) < 24 * 24) continue;
                var pick = getBiome(pos).value().getMobSettings().getMobs(creature).getRandom(spawnPicks);
                if (pick.isEmpty() || !(pick.get().type().create(this, natural) instanceof net.minecraft.world.entity.Mob mob)) continue;
                mob.snapTo(x + 0.5, pos.getY(), z + 0.5, spawnPicks.nextFloat() * 360.0F, 0.0F);
                net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, this, getCurrentDifficultyAt(pos), natural, null);
                addFreshEntity(mob);
            }
        }
    }

    /** One game tick: time, due block ticks, block entity tickers, entity ticks. */
    public void tick(BooleanSupplier haveTime) {
        gameTime++;
        // Day time advances every tick here; Minecraft advances it only while the daylight-cycle
        // game rule is on.
        dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduled.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.due() <= gameTime) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (t.block() != null && state.is(t.block())) state.tick(this, t.pos(), random);
            if (t.fluid() != null && state.getFluidState().getType() == t.fluid()) state.getFluidState().tick(this, t.pos(), state);
        }
        randomTicks();
        spawnCreatures();
        // Block entities tick before entities here; Minecraft ticks entities first, then block
        // entities.
        tickBlockEntities();
        // NeoForge's hooks around entity ticks; players are ticked by their connection (the host), not here
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        for (Entity e : getAllEntities()) {
            if (e.isRemoved() || e instanceof ServerPlayer) continue;
            if (bus.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) continue;
            // Passengers are ticked here like any other entity; Minecraft ticks them only through
            // their vehicle.
            e.tick();
            bus.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
        }
        pruneEntities();
    }
}
