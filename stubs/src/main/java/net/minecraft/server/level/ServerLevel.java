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
import net.minecraft.world.level.ChunkPos;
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
        return l.isEmpty() ? null : l.get(random.nextInt(l.size()));
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        if (entity instanceof ServerPlayer) updateChunkTracking();
        return true;
    }

    // ---- chunk tracking: which chunks each player "sees" (chessboard radius VIEW_DISTANCE around it) ----
    /** View distance in chunks (the same radius standin.Payloads uses for players tracking a chunk). */
    public static int VIEW_DISTANCE = 10;
    private final java.util.Map<ServerPlayer, java.util.Set<Long>> watching = new java.util.HashMap<>();

    /** Posts NeoForge's ChunkWatchEvent.Watch/Sent for chunks coming into a player's range and UnWatch for those leaving it. */
    public void updateChunkTracking() {
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        java.util.Set<ServerPlayer> here = new java.util.LinkedHashSet<>();
        for (ServerPlayer p : players()) if (!p.isRemoved() && p.level() == this) here.add(p);
        for (var it = watching.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (here.contains(e.getKey())) continue;
            for (long c : e.getValue()) bus.post(new net.neoforged.neoforge.event.level.ChunkWatchEvent.UnWatch(e.getKey(), ChunkPos.unpack(c), this));
            it.remove();
        }
        for (ServerPlayer p : here) {
            java.util.Set<Long> old = watching.getOrDefault(p, java.util.Set.of());
            ChunkPos center = new ChunkPos(p.blockPosition());
            java.util.Set<Long> now = new java.util.LinkedHashSet<>();
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++)
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) now.add(ChunkPos.pack(center.x() + dx, center.z() + dz));
            for (long c : old) {
                if (!now.contains(c)) bus.post(new net.neoforged.neoforge.event.level.ChunkWatchEvent.UnWatch(p, ChunkPos.unpack(c), this));
            }
            watching.put(p, now);
            for (long c : now) {
                if (old.contains(c)) continue;
                var chunk = getChunk(ChunkPos.getX(c), ChunkPos.getZ(c));
                bus.post(new net.neoforged.neoforge.event.level.ChunkWatchEvent.Watch(p, chunk, this));
                bus.post(new net.neoforged.neoforge.event.level.ChunkWatchEvent.Sent(p, chunk, this));
            }
        }
    }

    /** The players that see the chunk (per the tracking above). */
    public List<ServerPlayer> getPlayersWatching(ChunkPos pos) {
        List<ServerPlayer> l = new ArrayList<>();
        for (var e : watching.entrySet()) if (e.getValue().contains(pos.pack())) l.add(e.getKey());
        return l;
    }

    // ---- particles: counted, not shown ----
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y,
                                                         double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
                                                             double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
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

    /** One game tick: time, due block ticks, block entity tickers, entity ticks. */
    public void tick(BooleanSupplier haveTime) {
        gameTime++;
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
        }
        tickBlockEntities();
        // NeoForge's hooks around entity ticks (players get their player tick events too)
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        for (Entity e : getAllEntities()) {
            if (e.isRemoved()) continue;
            if (bus.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) continue;
            if (e instanceof ServerPlayer p) bus.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(p));
            e.tick();
            if (e instanceof ServerPlayer p) bus.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(p));
            bus.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
        }
        pruneEntities();
        updateChunkTracking();
    }
}
