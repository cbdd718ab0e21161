package com.torlevik.terrariums.client.render;

import com.mojang.logging.LogUtils;
import com.torlevik.terrariums.TerrariumsMod;
import com.torlevik.terrariums.compat.PaletteTints;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Client-only stand-in level of the habitat dimension. Block states, block
 * entities, biomes, tints and light are served from a terrarium's slice;
 * particles, sounds and events are swallowed. Creation may fail, in which case
 * {@link #create} returns null.
 */
public class GhostLevel extends ClientLevel {
    /**
     * Block state ids indexed x + z*n + y*n*n, so each y layer is one contiguous run. With n=16,
     * (1, 2, 3) maps to 1 + 32 + 768 = 801.
     */
    private int[] slice;
    private Map<Long, BlockEntity> blockEntities = Map.of();
    private int size = 16;
    // the host's biome; null falls back to this level's own biome lookup
    private Holder<Biome> biome;
    // biome paint by local index (only painted cells)
    private Int2ObjectMap<Identifier> paint = Int2ObjectMaps.emptyMap();
    // resolved paint biomes by id; empty when the registry has no such biome
    private final Map<Identifier, Optional<Holder<Biome>>> painted = new HashMap<>();
    // edge blend mode by local index; 0 means no blending
    private Int2IntMap blends = new Int2IntOpenHashMap();
    // shaped cells by local index -> shape code
    private Int2IntMap shaped = new Int2IntOpenHashMap();
    private @Nullable Beyond beyond;
    private boolean beyondBlends;

    public void setShaped(Int2IntMap shaped) {
        this.shaped = shaped == null ? new Int2IntOpenHashMap() : shaped;
    }

    /** the shape code at a block position, or null when the cell is not shaped
     *  or lies outside the slice */
    public @Nullable Integer shapedAt(BlockPos pos) {
        int n = this.size;
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        if (x < 0 || y < 0 || z < 0 || x >= n || y >= n || z >= n || this.shaped.isEmpty())
            return null;

        // -1 marks an absent cell, so any negative code that is stored also reads back as null.
        int code = this.shaped.getOrDefault(x + z * n + y * n * n, -1);
        return code < 0 ? null : code;
    }

    public void setBeyond(@Nullable Beyond beyond, boolean blends) {
        this.beyond = beyond;
        this.beyondBlends = blends;
        // The bridge answers for positions outside the slice, so memoised blended tints may depend
        // on it and are dropped.
        this.blended.clear();
    }

    /** biome paint and blend mode for positions outside the slice */
    public interface Beyond {
        @Nullable Identifier biome(int x, int y, int z);
        /** the blend mode at a position; 0 means no blending */
        int blend(int x, int y, int z);
    }

    private int ambientBlock = 15;
    private int ambientSky = 15;

    private static final Logger LOGGER = LogUtils.getLogger();

    private GhostLevel(ClientPacketListener connection, ClientLevelData data, Minecraft mc) {
        // Borrows the dimension type and sea level from the current client level, so mc.level must
        // be non-null. create checks this before constructing.
        super(connection, data, TerrariumsMod.HABITAT_DIM,
                mc.level.dimensionTypeRegistration(), 2, 2, mc.levelExtractor, false, 0L, mc.level.getSeaLevel());
    }

    /** needs a client level and a live connection; null when either is missing
     *  or construction fails */
    public static @Nullable GhostLevel create(Minecraft mc) {
        if (mc.level == null || mc.getConnection() == null) {
            LOGGER.warn("Terrariums: no client level/connection yet, ghost world deferred");
            return null;
        }
        // Catching Throwable turns any failure during superclass construction, errors included,
        // into a logged null result.
        try {
            GhostLevel ghost = new GhostLevel(
                    mc.getConnection(),
                    new ClientLevelData(Difficulty.PEACEFUL, false, false),
                    mc);
            LOGGER.info("Terrariums: ghost world ready — habitat mobs will animate");
            return ghost;
        } catch (Throwable t) {
            LOGGER.error("Terrariums: ghost world creation FAILED — falling back to in-block ticking (animations degraded)", t);
            return null;
        }
    }

    /** shared id space for copies: counting down from -1 keeps them apart from
     *  positive entity ids */
    private static final AtomicInteger COPY_IDS = new AtomicInteger(-1);

    public static int nextCopyId() {
        // Decrements before returning, so the first id is -2 and -1 is never handed out. The
        // atomic counter gives each caller a distinct id across threads.
        return COPY_IDS.decrementAndGet();
    }

    public int getNextEntityId() {
        return nextCopyId();
    }

    public void setSlice(int[] blocks, int size) {
        this.slice = blocks;
        // a new slice drops the previous block entities
        this.blockEntities = Map.of();
        // Size is at least 4. A requested size of 2 still gives n=4, and a slice shorter than 64
        // entries then reads as air.
        this.size = Math.max(4, size);
    }

    public void setBlockEntities(Map<Long, BlockEntity> blockEntities) {
        this.blockEntities = blockEntities;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return this.blockEntities.get(pos.asLong());
    }

    /** the slice state inside the volume (air while the slice is missing or
     *  too small), air above the volume and barrier everywhere else */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        final int n = this.size;
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        if (x < 0 || x >= n || y < 0 || y >= n || z < 0 || z >= n)
            return y >= n ? Blocks.AIR.defaultBlockState() : Blocks.BARRIER.defaultBlockState();

        int[] s = this.slice;
        // The length check keeps the index inside the array. A short or missing slice reads as air
        // rather than throwing.
        if (s == null || s.length < n * n * n)
            return Blocks.AIR.defaultBlockState();

        return Block.stateById(s[x + z * n + y * n * n]);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** biome paint and blend cells (either may be null) */
    public void setPaint(Int2ObjectMap<Identifier> paint, Int2IntMap blends) {
        Int2ObjectMap<Identifier> now = paint == null ? Int2ObjectMaps.emptyMap() : paint;
        // drop the blend memo only when the inputs actually changed
        if (now != this.paint || blends != this.blends)
            this.blended.clear();
        this.paint = now;
        this.blends = blends == null ? new Int2IntOpenHashMap() : blends;
    }

    /** the host's biome; null → the ghost's own world biome */
    public void setBiome(@Nullable Holder<Biome> biome) {
        this.biome = biome;
    }

    /** the biome painted at a block (from the paint inside the slice, from the
     *  beyond bridge outside it), resolved once per id. Null = unpainted */
    private @Nullable Holder<Biome> paintAt(BlockPos pos) {
        if (this.paint.isEmpty() && this.beyond == null)
            return null;

        final int n = this.size;
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        Identifier id;
        if (x >= 0 && x < n && y >= 0 && y < n && z >= 0 && z < n)
            id = this.paint.get(x + z * n + y * n * n);
        else if (this.beyond != null)
            id = this.beyond.biome(x, y, z);
        else
            return null;

        if (id == null)
            return null;

        // A null entry means the id has not been looked up yet. An empty Optional means the lookup
        // found no biome.
        Optional<Holder<Biome>> cached = this.painted.get(id);
        if (cached != null)
            return cached.orElse(null);

        // a missing biome caches as empty so the lookup isn't repeated
        Holder<Biome> resolved = this.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(ResourceKey.create(Registries.BIOME, id)).map(h -> (Holder<Biome>) h).orElse(null);
        this.painted.put(id, Optional.ofNullable(resolved));
        return resolved;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // A host biome overrides the biome everywhere. Paint only changes tints.
        return this.biome != null ? this.biome : super.getBiome(pos);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return this.biome != null ? this.biome : super.getNoiseBiome(x, y, z);
    }

    /** painted tint where there is one, otherwise the host biome's colour */
    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // The paint lookup runs only when there is paint or a beyond bridge.
        if (!this.paint.isEmpty() || this.beyond != null) {
            Integer paint = painted(pos, resolver);
            if (paint != null)
                return paint;
        }

        if (this.biome == null)
            return super.getBlockTint(pos, resolver);

        return resolver.getColor(this.biome.value(), pos.getX(), pos.getZ());
    }

    /** memoised blended tints keyed by position and resolver; -1 means none.
     *  Flushed when the paint, blends or beyond bridge change */
    private final Map<Object, Integer> blended = new HashMap<>();

    /** the blend mode at a block: the slice value inside the volume, the
     *  beyond bridge outside it */
    private int blendAt(BlockPos pos) {
        final int n = this.size;
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        if (x >= 0 && x < n && y >= 0 && y < n && z >= 0 && z < n)
            return this.blends.get(x + z * n + y * n * n);

        return this.beyond == null ? 0 : this.beyond.blend(x, y, z);
    }

    /** the tint for a position under the painted biomes, or null to defer to
     *  the host biome */
    private @Nullable Integer painted(BlockPos pos, ColorResolver resolver) {
        Holder<Biome> center = paintAt(pos);
        int mode = blendAt(pos);
        int radius = PaletteTints.radius();
        // No blending is done when the centre is painted with mode 0, when the radius is 0, or
        // when no blend data exists anywhere. Then the centre colour is used directly, or null
        // when the centre is unpainted.
        if ((center != null && mode == 0) || radius == 0 || (this.blends.isEmpty() && !this.beyondBlends))
            return center == null ? null : resolver.getColor(center.value(), pos.getX(), pos.getZ());

        // The resolver is part of the key because different resolvers give different colours at
        // the same position. List equality compares both parts.
        List<Object> key = List.of(pos.asLong(), resolver);
        Integer known = this.blended.get(key);
        if (known != null)
            return known == -1 ? null : known;

        // average the neighbourhood: mode 1 only counts painted samples, other
        // modes let unpainted samples stand in with the host biome
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        int result = PaletteTints.average(radius, mode == 1, (dx, dz) -> {
            sample.set(pos.getX() + dx, pos.getY(), pos.getZ() + dz);
            Holder<Biome> biome = paintAt(sample);
            // A sample counts as painted only if it has paint and either the centre is painted or
            // the sample's blend mode is 2.
            boolean isPainted = biome != null && (center != null || blendAt(sample) == 2);
            if (!isPainted) {
                // A sample with nothing to stand in for it returns -1 and carries no colour.
                if (mode == 1 || this.biome == null)
                    return -1;

                biome = this.biome;
            }

            // bit 24 marks a painted sample
            return resolver.getColor(biome.value(), sample.getX(), sample.getZ()) & 0xFFFFFF | (isPainted ? 0x1000000 : 0);
        });

        // bounded so the memo can't grow without limit
        if (this.blended.size() > 8192)
            this.blended.clear();

        // A -1 result is cached too, so positions with no tint are not recomputed.
        this.blended.put(key, result);
        return result == -1 ? null : result;
    }

    public void setAmbientLight(int block, int sky) {
        this.ambientBlock = block;
        this.ambientSky = sky;
    }

    // sky light is the ambient value; block light is the ambient value or the
    // block's own emission, whichever is brighter
    @Override
    public int getBrightness(LightLayer type, BlockPos pos) {
        if (type == LightLayer.SKY)
            return this.ambientSky;

        // For example, ambient 7 with an emission of 15 gives 15.
        return Math.max(this.ambientBlock, this.getBlockState(pos).getLightEmission());
    }

    @Override
    public int getRawBrightness(BlockPos pos, int sky) {
        // The sky argument is subtracted from the ambient sky light. With block light 0, ambient
        // sky 15 and sky 4, the result is 11.
        return Math.max(getBrightness(LightLayer.BLOCK, pos), this.ambientSky - sky);
    }

    // flat world: every column is as tall as the slice
    public int getHeight(Heightmap.Types type, int x, int z) {
        return this.size;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        // every position is answered from the slice, so all chunks count as loaded
        return true;
    }

    /** follows the real client level's clock so time-driven animation keeps
     *  running */
    @Override
    public long getGameTime() {
        Minecraft mc = Minecraft.getInstance();
        // Returns 0 while no client level exists.
        return mc.level != null ? mc.level.getGameTime() : 0L;
    }

    // particles, sounds and events from inside the ghost are dropped
    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addParticle(ParticleOptions options, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions options, boolean ignoreLimits, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void playSeededSound(@Nullable Entity entity, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
    }

    public void playSeededSound(@Nullable Entity entity, Entity source, Holder<SoundEvent> sound, SoundSource category, float volume, float pitch, long seed) {
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void levelEvent(@Nullable Entity entity, int type, BlockPos pos, int data) {
    }

    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }
}
