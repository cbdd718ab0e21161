// Stand-in for Minecraft's Level (not served here): a level holding its blocks (chunk sections, created on demand),
// block entities, entities, game time and random; setBlock/removeBlock really change state and run the blocks' hooks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    /** Told about every block change (the host uses it to mirror server changes into the client level). */
    public interface BlockChangeListener {
        void blockChanged(Level level, BlockPos pos, BlockState oldState, BlockState newState, int flags);
    }

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionType;
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<BlockChangeListener> blockListeners = new ArrayList<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final WorldBorder worldBorder = new WorldBorder();
    private final BiomeManager biomeManager;
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    protected long gameTime;
    protected long dayTime;
    private Difficulty difficulty = Difficulty.NORMAL;
    private int skyFlashTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, Holder<DimensionType> dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
        this.biomeManager = new BiomeManager(this::getNoiseBiome);
    }

    // ---- identity ----
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType.value();
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public int getMinY() {
        return dimensionType().minY();
    }

    @Override
    public int getHeight() {
        return dimensionType().height();
    }

    @Override
    public int getSeaLevel() {
        // Fixed at 63 in this stub; Minecraft takes the sea level from the level's generator or
        // level data.
        return 63;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public DamageSources damageSources() {
        return new DamageSources(registryAccess);
    }

    // ---- time ----
    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public boolean isDarkOutside() {
        // A fixed day-time window here, so a dayTime of 37000 gives 13000 and counts as dark;
        // Minecraft instead checks the sky darkening worked out from the sun angle and weather,
        // and fixed-time dimensions are never dark.
        long t = dayTime % 24000L;
        return t >= 13000L && t < 23000L;
    }

    public boolean isRaining() {
        // Always false here, so it never rains; Minecraft derives this from the level's rain
        // strength.
        return false;
    }

    public boolean isThundering() {
        // Always false here; Minecraft derives this from the level's thunder strength.
        return false;
    }

    public void setSkyFlashTime(int ticks) {
        this.skyFlashTime = ticks;
    }

    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time and moon brightness are passed as zero here; Minecraft uses the chunk's
        // inhabited time and the current moon brightness.
        return new DifficultyInstance(difficulty, dayTime, 0L, 0.0F);
    }

    // ---- chunks ----
    @Override
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.pack(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            // a chunk comes into being the first time it is asked for: NeoForge's chunk load hook
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(chunk, this));
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public LevelChunk getChunk(BlockPos pos) {
        return getChunkAt(pos);
    }

    /** Every chunk column is available in the stand-in (they are created when first written). */
    @Override
    public boolean hasChunk(int x, int z) {
        return true;
    }

    /** The chunks written so far. */
    public Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    private ChunkSource chunkSource;

    public ChunkSource getChunkSource() {
        if (chunkSource == null) chunkSource = new ChunkSource(this);
        return chunkSource;
    }

    // ---- blocks ----
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        // A column that was never written reads as air without a chunk being created, whereas
        // Minecraft reads the block from a loaded or generated chunk.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) return false;
        BlockState now = getBlockState(pos);
        if (now != state) return true;
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        // Only the six direct neighbours get a shape update here; Minecraft also runs the indirect
        // neighbour shape updates of the old and new states.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int f = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction dir : Direction.values()) {
                BlockPos n = pos.relative(dir);
                BlockState ns = getBlockState(n);
                BlockState updated = ns.updateShape(this, this, n, dir.getOpposite(), pos, state, random);
                Block.updateOrDestroy(ns, updated, this, n, f, recursionLeft - 1);
            }
        }
        return true;
    }

    public <T> net.minecraft.core.HolderLookup<T> holderLookup(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        return registryAccess.lookupOrThrow(key);
    }

    // ---- redstone: signals come straight from the neighbours' getSignal ----
    public int getSignal(BlockPos pos, Direction dir) {
        // Returns the block's own signal only; for a redstone conductor block Minecraft also takes
        // the strongest direct signal powering it from its neighbours.
        return getBlockState(pos).getSignal(this, pos, dir);
    }

    public boolean hasSignal(BlockPos pos, Direction dir) {
        return getSignal(pos, dir) > 0;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction dir : Direction.values()) best = Math.max(best, getSignal(pos.relative(dir), dir));
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        if (isClientSide) return;
        for (Direction dir : Direction.values()) {
            BlockPos n = pos.relative(dir);
            getBlockState(n).handleNeighborChanged(this, n, block, null, false);
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        // No break level event (particles and sound) and no game event are sent here, unlike
        // Minecraft's destroyBlock, which sends both.
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Tell the client side (listeners) that a block changed; plain levels only notify listeners. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (BlockChangeListener l : List.copyOf(blockListeners)) l.blockChanged(this, pos, oldState, newState, flags);
    }

    public void addBlockChangeListener(BlockChangeListener listener) {
        blockListeners.add(listener);
    }

    public void removeBlockChangeListener(BlockChangeListener listener) {
        blockListeners.remove(listener);
    }

    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, id, param);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x >> 4, z >> 4));
        if (chunk == null) return getMinY();
        return chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    // ---- block entities ----
    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity be) {
        getChunkAt(be.getBlockPos()).setBlockEntity(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        if (chunk != null) chunk.removeBlockEntity(pos);
    }

    /** Called by BlockEntity.setChanged. */
    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        if (chunk != null) chunk.markUnsaved();
    }

    /** Runs the tickers of every block entity whose block asks for one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk c : List.copyOf(chunks.values())) all.addAll(c.getBlockEntities().values());
        for (BlockEntity be : all) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            BlockEntityTicker ticker = state.getTicker(this, be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    // ---- entities ----
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Drops removed entities from the level's list. */
    protected void pruneEntities() {
        entities.values().removeIf(Entity::isRemoved);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : entities.values()) if (!e.isRemoved() && e.getUUID().equals(uuid)) return e;
        return null;
    }

    /** Every live entity in the level. */
    public List<Entity> getAllEntities() {
        List<Entity> l = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) l.add(e);
        return l;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> l = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) l.add(e);
        }
        return l;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> l = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) l.add(t);
            }
        }
        return l;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> l = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) l.add(p);
        return l;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double maxDist) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDist, false);
    }

    /**
     * The boolean is ignored here and spectators are not skipped; Minecraft uses it to leave out
     * creative players and always leaves out spectators.
     */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double maxDist, boolean creativeToo) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            double d = p.distanceToSqr(x, y, z);
            if ((maxDist < 0 || d < maxDist * maxDist) && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // ---- ticks ----
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    /**
     * Both scheduleTick overloads discard the tick in this stub; in Minecraft the block or fluid
     * is ticked once the given delay has passed.
     */
    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    // ---- biomes ----
    @Override
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    /** The biome of a 4x4x4 cell; unset cells use plains (or the registry's first biome). */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        Holder<Biome> b = biomes.get(BlockPos.asLong(quartX, quartY, quartZ));
        return b != null ? b : defaultBiome();
    }

    public void setBiome(BlockPos pos, Holder<Biome> biome) {
        biomes.put(BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2), biome);
    }

    protected Holder<Biome> defaultBiome() {
        var reg = registryAccess.lookupOrThrow(Registries.BIOME);
        return reg.get(Identifier.withDefaultNamespace("plains")).<Holder<Biome>>map(h -> h)
                .orElseGet(() -> reg.getAny().orElseThrow(() -> new IllegalStateException("no biomes registered")));
    }

    // ---- light (no light simulation: full sky light, block light from emitters only) ----
    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return lightEngine.getLayerListener(layer).getLightValue(pos);
    }

    @Override
    public int getRawBrightness(BlockPos pos, int ambientDarkening) {
        return lightEngine.getRawBrightness(pos, ambientDarkening);
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    // ---- sounds, particles, events: nothing to hear or see here ----
    // sounds go to the host, which plays them on the client as the network would (standin.Hooks.levelSound)
    @Override
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        standin.Hooks.levelSound(this, except, x, y, z, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(@Nullable Entity except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, at.getX(), at.getY(), at.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void levelEvent(@Nullable Entity except, int type, BlockPos pos, int data) {
        standin.Hooks.levelEvent(this, except, type, pos, data);
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
