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

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/// A real ClientLevel used as a dead-end for the habitat preview entities: it
/// serves blocks, block entities, biomes, tints and light from the current
/// habitat slice, and swallows particles, sounds, level events and game
/// events. If create() fails it logs and returns null, and callers fall back
/// to in-block ticking.
public class GhostLevel extends ClientLevel {
	/**
	 * Block state ids indexed x + z*n + y*n*n. For example, with n=16, (1,2,3) is 1+48+512=561. It
	 * stays null until setSlice.
	 */
	private int[] slice;
	private Map<Long, BlockEntity> blockEntities = Map.of();
	// Habitat edge (blocks per axis) of the current slice.
	private int size = 16;
	private Holder<Biome> biome;
	private Int2ObjectMap<Identifier> paint = Int2ObjectMaps.emptyMap();
	//Biome lookups by id; misses are cached too, so an unresolved id costs a
	// map read instead of a registry lookup
	private final Map<Identifier, Optional<Holder<Biome>>> painted = new HashMap<>();
	//Ambient light reported everywhere in the habitat; a block's own emission
	// still wins for block light when it is brighter
	private int ambientBlock = 15;
	private int ambientSky = 15;

	private GhostLevel(ClientPacketListener connection, ClientLevelData data, Minecraft mc) {
		// Reuses the current client level's dimension type and sea level under the habitat
		// dimension key. It shares the client's level extractor.
		super(
			connection,
			data,
			TerrariumsMod.HABITAT_DIM,
			mc.level.dimensionTypeRegistration(),
			2,
			2,
			mc.levelExtractor,
			false,
			0L,
			mc.level.getSeaLevel()
		);
	}

	private static final Logger LOGGER = LogUtils.getLogger();

	/// Builds the dead-end level for the current connection. Returns null if no
	/// level or connection exists yet, or if construction throws. Callers must
	/// null-check and fall back to direct ticking.
	@Nullable
	public static GhostLevel create(Minecraft mc) {
		// Before joining a world there is nothing to build on, so the caller gets null and must
		// try again later.
		if (mc.level == null || mc.getConnection() == null) {
			LOGGER.warn("Terrariums: no client level/connection yet, ghost world deferred");
			return null;
		}
		// Throwable is caught, errors included, so any construction failure ends in a logged null
		// instead of a crash.
		try {
			GhostLevel ghost = new GhostLevel(
				mc.getConnection(),
				new ClientLevelData(Difficulty.PEACEFUL, false, false),
				mc
			);
			LOGGER.info("Terrariums: ghost world ready — habitat mobs will animate");
			return ghost;
		} catch (Throwable t) {
			LOGGER.error(
				"Terrariums: ghost world creation FAILED — falling back to in-block ticking (animations degraded)",
				t
			);
			return null;
		}
	}

	/**
	 * Starts at -1 and decrements first, so the first copy id is -2, then -3, and so on. The
	 * counter is shared by every GhostLevel.
	 */
	private static final AtomicInteger COPY_IDS = new AtomicInteger(-1);

	/// Hands out negative entity ids, counting down, so a ghost copy never
	/// collides with a real entity id.
	public static int nextCopyId() {
		return COPY_IDS.decrementAndGet();
	}

	/// Every entity in this level gets a unique negative copy id.
	public int getNextEntityId() {
		return nextCopyId();
	}

	/// Points this level at the given habitat block slice — real BlockStates, so
	/// habitat mobs can stand on the floor and read their true surroundings.
	/// Clears the block entities.
	public void setSlice(int[] blocks, int size) {
		slice = blocks;
		// Block entities are cleared here, so setBlockEntities must be called after setSlice, not
		// before.
		blockEntities = Map.of();
		// The size is clamped to at least 4, so size 2 reads as 4. A slice shorter than 4*4*4 = 64
		// then yields AIR everywhere.
		this.size = Math.max(4, size);
	}

	/// The habitat's block entities for the current slice, keyed by
	/// BlockPos.asLong().
	public void setBlockEntities(Map<Long, BlockEntity> blockEntities) {
		this.blockEntities = blockEntities;
	}

	@Override
	@Nullable
	public BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos.asLong());
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		int n = size;
		int x = pos.getX();
		int y = pos.getY();
		int z = pos.getZ();
		// Inside the slice → its real states (AIR until a full slice is set).
		// Above it → AIR; anywhere else outside → solid barrier so nothing
		// falls out.
		if (x < 0 || x >= n || y < 0 || y >= n || z < 0 || z >= n) {
			// With n=16, y=16 gives AIR and y=-1 gives BARRIER. x=16 at y=5 also gives BARRIER: it
			// is walled on the sides and floor but open on top.
			if (y >= n) return Blocks.AIR.defaultBlockState();
			return Blocks.BARRIER.defaultBlockState();
		}
		int[] s = slice;
		// A missing or too short slice reads as AIR instead of throwing on the index.
		if (s == null || s.length < n * n * n) return Blocks.AIR.defaultBlockState();
		return Block.stateById(s[x + z * n + y * n * n]);
	}

	@Override
	public FluidState getFluidState(BlockPos pos) {
		// Fluid comes from the block state, so waterlogged states report their water.
		return getBlockState(pos).getFluidState();
	}

	/// Paints cells of the habitat with another biome's colours (cell index ->
	/// biome id) and sets each cell's blend mode; null maps mean none.
	public void setPaint(Int2ObjectMap<Identifier> paint, Int2IntMap blends) {
		Int2ObjectMap<Identifier> now =
			paint == null ? Int2ObjectMaps.emptyMap() : paint;
		//A different paint or blend map invalidates the blended-tint memo
		if (now != this.paint || blends != this.blends) blended.clear();
		this.paint = now;
		this.blends = blends == null ? new Int2IntOpenHashMap() : blends;
	}

	//Local habitat index -> blend mode, 0 = none
	private Int2IntMap blends = new Int2IntOpenHashMap();
	//Paint and blend modes for cells outside the slice
	@Nullable private Beyond beyond;
	private boolean beyondBlends;

	//Local habitat index -> shaped code; absent or negative = none
	private Int2IntMap shaped = new Int2IntOpenHashMap();

	public void setShaped(Int2IntMap shaped) {
		this.shaped = shaped == null ? new Int2IntOpenHashMap() : shaped;
	}

	@Nullable
	public Integer shapedAt(BlockPos pos) {
		int n = size;
		int x = pos.getX();
		int y = pos.getY();
		int z = pos.getZ();
		if (x < 0 || y < 0 || z < 0 || x >= n || y >= n || z >= n || shaped.isEmpty()) return null;
		// Absent cells read -1, which the next line turns into null.
		int code = shaped.getOrDefault(x + z * n + y * n * n, -1);
		return code < 0 ? null : code;
	}

	//Supplies the biome paint and blend mode for cells outside the slice
	public interface Beyond {
		@Nullable
		Identifier biome(int x, int y, int z);

		int blend(int x, int y, int z);
	}

	/// Sets the outer neighbour for out-of-slice reads; null clears it. Also
	/// clears the blended-tint memo so old colours are never reused.
	public void setBeyond(@Nullable Beyond beyond, boolean blends) {
		this.beyond = beyond;
		this.beyondBlends = blends;
		blended.clear();
	}

	//Blended tints cached by (packed position, resolver); -1 means no tint.
	private final Map<Object, Integer> blended = new HashMap<>();

	private int blendAt(BlockPos pos) {
		int n = size;
		int x = pos.getX();
		int y = pos.getY();
		int z = pos.getZ();
		if (x >= 0 && y >= 0 && z >= 0 && x < n && y < n && z < n) {
			// Absent cells read the blend map's default return value, 0 for a new
			// Int2IntOpenHashMap.
			return blends.get(x + z * n + y * n * n);
		}
		return beyond == null ? 0 : beyond.blend(x, y, z);
	}

	/// The painted tint at this position: its own cell biome when it has one
	/// and no blend applies, otherwise the average of the samples around it
	/// within PaletteTints' radius. Null when nothing feeds the sample.
	@Nullable
	private Integer painted(BlockPos pos, ColorResolver resolver) {
		Holder<Biome> center = paintAt(pos);
		int mode = blendAt(pos);
		int radius = PaletteTints.radius();
		// The single-biome fast path is taken when the centre is painted with no blend, when the
		// radius is 0, or when no blend modes exist anywhere.
		if ((center != null && mode == 0) || radius == 0 || (blends.isEmpty() && !beyondBlends)) {
			return center == null ? null : resolver.getColor(center.value(), pos.getX(), pos.getZ());
		}
		// The list key compares by contents, so equal position and resolver hit the same entry.
		List<Object> key = List.of(Long.valueOf(pos.asLong()), resolver);
		Integer known = blended.get(key);
		// -1 is the stored "no tint" marker, so a known miss is also cached.
		if (known != null) return known == -1 ? null : known;
		BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
		//Painted samples count when the centre is painted or the sample's blend
		// mode is 2; the bit above the colour marks a painted sample
		int result = PaletteTints.average(radius, mode == 1, (dx, dz) -> {
			q.set(pos.getX() + dx, pos.getY(), pos.getZ() + dz);
			Holder<Biome> b = paintAt(q);
			boolean isPainted = b != null && (center != null || blendAt(q) == 2);
			if (!isPainted) {
				//Unpainted samples fall back to the habitat's own biome,
				// except in blend mode 1
				if (mode == 1 || biome == null) return -1;
				b = biome;
			}
			// The alpha byte is masked off and bit 24 flags a painted sample. For example,
			// 0xFF7FB238 painted becomes 0x17FB238; -1 is kept apart from every such value.
			return resolver.getColor(b.value(), q.getX(), q.getZ())
				& 0xFFFFFF
				| (isPainted ? 0x1000000 : 0);
		});
		// The memo is dropped whole above 8192 entries, not trimmed, bounding its memory.
		if (blended.size() > 8192) blended.clear();
		blended.put(key, result);
		return result == -1 ? null : result;
	}

	@Nullable
	private Holder<Biome> paintAt(BlockPos pos) {
		// With no paint and no neighbour nothing can be painted, so the position is not inspected.
		if (paint.isEmpty() && beyond == null) return null;
		int n = size;
		int x = pos.getX();
		int y = pos.getY();
		int z = pos.getZ();
		Identifier id;
		if (x < 0 || y < 0 || z < 0 || x >= n || y >= n || z >= n) {
			//Outside the slice the Beyond neighbour supplies the paint
			if (beyond == null) return null;
			id = beyond.biome(x, y, z);
		} else {
			id = paint.get(x + z * n + y * n * n);
		}
		if (id == null) return null;
		// Misses are stored as an empty Optional, so an unknown id is looked up only once per
		// level.
		return painted.computeIfAbsent(
			id,
			key -> registryAccess()
				.lookupOrThrow(Registries.BIOME)
				.get(ResourceKey.create(Registries.BIOME, key))
				.map(h -> (Holder<Biome>) h)
		).orElse(null);
	}

	/// Sets the biome this level reports to the colour pipeline — grass, foliage
	/// and water tint in the habitat follow it.
	public void setBiome(@Nullable Holder<Biome> biome) {
		this.biome = biome;
	}

	@Override
	public Holder<Biome> getBiome(BlockPos pos) {
		return biome != null ? biome : super.getBiome(pos);
	}

	@Override
	public Holder<Biome> getNoiseBiome(int x, int y, int z) {
		return biome != null ? biome : super.getNoiseBiome(x, y, z);
	}

	@Override
	public int getBlockTint(BlockPos pos, ColorResolver resolver) {
		//Paint wins over the habitat biome wherever it yields a tint
		if (!paint.isEmpty() || beyond != null) {
			Integer painted = painted(pos, resolver);
			if (painted != null) return painted;
		}
		if (biome == null) return super.getBlockTint(pos, resolver);
		return resolver.getColor(biome.value(), pos.getX(), pos.getZ());
	}

	/// Sets the ambient light (see the fields above).
	public void setAmbientLight(int block, int sky) {
		ambientBlock = block;
		ambientSky = sky;
	}


	@Override
	public int getBrightness(LightLayer layer, BlockPos pos) {
		if (layer == LightLayer.SKY) return ambientSky;
		// Block light is the brighter of the ambient value and the block's own emission. Sky light
		// is always the ambient value.
		return Math.max(ambientBlock, getBlockState(pos).getLightEmission());
	}

	@Override
	public int getRawBrightness(BlockPos pos, int amount) {
		// block light, or sky light reduced by amount, whichever is brighter
		return Math.max(getBrightness(LightLayer.BLOCK, pos), ambientSky - amount);
	}

	public int getHeight(Heightmap.Types type, int x, int z) {
		// Every column reports the slice edge as its height, whatever the heightmap type.
		return size; // every column reports the slice height
	}

	public boolean hasChunk(int chunkX, int chunkZ) {
		return true; // the ghost slice is always fully present
	}

	@Override
	public long getGameTime() {
		Minecraft mc = Minecraft.getInstance();
		// Time follows the real client level, so habitat mobs animate in step. It is 0 when no
		// level is loaded.
		return mc.level != null ? mc.level.getGameTime() : 0L;
	}

	// Particles emitted by habitat mobs are dropped.
	public void addParticle(ParticleOptions options, double x, double y, double z, double xa, double ya, double za) {}
	public void addParticle(ParticleOptions options, boolean overrideLimiter, boolean unlimitedRange, double x, double y, double z, double xa, double ya, double za) {}
	public void addAlwaysVisibleParticle(ParticleOptions options, double x, double y, double z, double xa, double ya, double za) {}
	public void addAlwaysVisibleParticle(ParticleOptions options, boolean unlimitedRange, double x, double y, double z, double xa, double ya, double za) {}

	// Sounds, level events and game events from habitat mobs are dropped so
	// they never reach the real world.
	public void playSeededSound(@Nullable Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}
	public void playSeededSound(@Nullable Entity except, Entity sourceEntity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}
	@Override public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
	public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {}
	public void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context) {}
}
