package com.torlevik.biomepalette.tint;

import com.torlevik.biomepalette.BiomePalette;
import com.torlevik.biomepalette.mixin.SavedDataStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

/**
 * Server-authoritative storage of per-block biome overrides for a level,
 * independent of any block entity.
 *
 * Chunk-bucketed so it can be synced per chunk without dumping the whole
 * level's data at once, and persisted as {@link SavedData}.
 */
public class ServerTintStore extends SavedData {

	private static final String DATA_NAME = "biomepalette_tints";

	private static final String TAG_CHUNKS = "Chunks";
	private static final String TAG_CHUNK_KEY = "Key";
	private static final String TAG_ENTRIES = "Entries";
	private static final String TAG_POS = "Pos";
	private static final String TAG_BIOME = "Biome";

	/**
	 * Outer key is ChunkPos.pack of the block and inner key is BlockPos.asLong. Empty inner maps
	 * are always removed, so hasChunk means at least one override.
	 */
	private final Map<Long, Long2ObjectMap<Identifier>> chunks = new HashMap<>();

	// Maps BlockPos.asLong() to blend mode (1 or 2).
	// Sparse: absent means 0 (no blend).
	private final Long2ByteMap blends = new Long2ByteOpenHashMap();

	/** The blend mode (0..2) stored for the block at {@code pos}, or 0. */
	public int blendAt(BlockPos pos) {
		return blends.get(pos.asLong());
	}

	/**
	 * Per-block blend modes for every tinted block in {@code chunkKey}'s chunk,
	 * keyed by {@link BlockPos#asLong()} and sparse (zeroes omitted).
	 */
	public Long2ByteMap blendsIn(long chunkKey) {
		Long2ByteOpenHashMap result = new Long2ByteOpenHashMap();
		// Blends only exist for positions that also hold a biome, so scanning this chunk's entries
		// finds every one without walking the whole blend map.
		for (long pos : entriesIn(chunkKey).keySet()) {
			byte mode = blends.get(pos);
			if (mode != 0) result.put(pos, mode);
		}
		return result;
	}

	// Not serialized: chunks touched since the last takeDirtyChunks() call.
	private final LongSet dirty = new LongOpenHashSet();

	/**
	 * Saved data type for the store. Data left in an older
	 * {@code biomepalette_tints.dat} file is migrated by {@link #loadLegacy}.
	 */
	private static final SavedDataType<ServerTintStore> TYPE = new SavedDataType<>(
		BiomePalette.id("tints"),
		ServerTintStore::loadLegacy,
		level -> CompoundTag.CODEC.xmap(
			tag -> load(tag, null),
			store -> store.save(new CompoundTag(), null)
		),
		null
	);

	/**
	 * Loads an older {@code biomepalette_tints.dat} directly from disk if one
	 * still exists, and marks the result dirty so the next save writes it
	 * under the new id. The old file is left in place.
	 */
	private static ServerTintStore loadLegacy(@Nullable ServerLevel level) {
		// Without a level there is no data folder to read, so start empty.
		if (level == null) return new ServerTintStore();

		Path folder = ((SavedDataStorageAccessor) level.getDataStorage()).biomepalette$dataFolder();
		Path legacy = folder.resolve(DATA_NAME + ".dat");
		if (!Files.isRegularFile(legacy)) return new ServerTintStore();

		try {
			CompoundTag root = NbtIo.readCompressed(legacy, NbtAccounter.unlimitedHeap());
			// The legacy file keeps its payload under "data". If that key is missing, the result
			// is an empty store, still marked dirty.
			ServerTintStore migrated = load(root.getCompoundOrEmpty("data"), level.registryAccess());
			migrated.setDirty();
			BiomePalette.LOGGER.info("Migrated Biome Palette tints from {}", legacy);
			return migrated;
		} catch (IOException e) {
			// Thrown rather than starting empty, so an unreadable legacy file is not treated as
			// having no tints.
			throw new UncheckedIOException("Cannot read existing Biome Palette colors: " + legacy, e);
		}
	}

	public static ServerTintStore get(ServerLevel level) {
		// When no data exists under the new id, TYPE falls back to loadLegacy.
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	@Nullable
	public Identifier get(BlockPos pos) {
		Long2ObjectMap<Identifier> chunk = chunks.get(ChunkPos.pack(pos));
		return chunk == null ? null : chunk.get(pos.asLong());
	}

	public boolean has(BlockPos pos) {
		return get(pos) != null;
	}

	/** Sets {@code biome} at {@code pos} with blend mode 0. */
	public void set(BlockPos pos, @Nullable Identifier biome) {
		set(pos, biome, 0);
	}

	/**
	 * Sets (or, given a null {@code biome}, clears) the biome override at
	 * {@code pos}. Clearing a block with no override, or setting the same
	 * biome and blend again, leaves storage untouched and does not mark
	 * anything dirty.
	 *
	 * @param blend 0 (no blend), 1 or 2.
	 * Stored sparsely: 0 removes any existing entry rather than storing it.
	 */
	public void set(BlockPos pos, @Nullable Identifier biome, int blend) {
		if (blend < 0 || blend > 2) throw new IllegalArgumentException("Invalid blend mode");

		long chunkKey = ChunkPos.pack(pos);
		// Read before the blend map is rewritten, so the no-change check below compares against
		// the previous value.
		int oldBlend = blends.get(pos.asLong());

		// A null biome always drops the blend as well, so a blend never outlives its override.
		if (biome == null || blend == 0) {
			blends.remove(pos.asLong());
		} else {
			blends.put(pos.asLong(), (byte) blend);
		}

		Long2ObjectMap<Identifier> chunk = chunks.get(chunkKey);

		if (biome == null) {
			// Clearing a position that has no override returns here, before anything is marked
			// dirty.
			if (chunk == null || chunk.remove(pos.asLong()) == null) return;
			if (chunk.isEmpty()) chunks.remove(chunkKey);
		} else {
			if (chunk == null) {
				chunk = new Long2ObjectOpenHashMap<>(4);
				chunks.put(chunkKey, chunk);
			}
			// put returns the previous biome. The same biome with the same blend means nothing
			// changed, so neither the sync set nor the save flag is touched.
			if (biome.equals(chunk.put(pos.asLong(), biome)) && oldBlend == blend) return;
		}

		// The chunk goes into the per-chunk sync set, and setDirty makes the level save the store.
		dirty.add(chunkKey);
		setDirty();
	}

	/** The biome overrides for {@code chunkKey}'s chunk, or {@link Long2ObjectMaps#emptyMap()} if none. */
	public Long2ObjectMap<Identifier> entriesIn(long chunkKey) {
		Long2ObjectMap<Identifier> chunk = chunks.get(chunkKey);
		// This is the stored map itself, not a copy. Editing it would bypass dirty tracking and
		// empty-bucket removal.
		return chunk == null ? Long2ObjectMaps.emptyMap() : chunk;
	}

	public boolean hasChunk(long chunkKey) {
		return chunks.containsKey(chunkKey);
	}

	public boolean isEmpty() {
		return chunks.isEmpty();
	}

	/**
	 * Drops entries in {@code chunk} whose block is now air, so overrides
	 * don't linger for positions that no longer hold anything.
	 */
	public void prune(ChunkAccess chunk) {
		// This must equal ChunkPos.pack(pos) as used by set, or the bucket is not found.
		long chunkKey = chunk.getPos().pack();
		Long2ObjectMap<Identifier> entries = chunks.get(chunkKey);
		if (entries == null) return;

		// Stale keys are collected first because removing from the key set while iterating it
		// would break the loop.
		LongArrayList stale = new LongArrayList();
		for (long posLong : entries.keySet()) {
			if (chunk.getBlockState(BlockPos.of(posLong)).isAir()) stale.add(posLong);
		}
		if (stale.isEmpty()) return;

		for (long posLong : stale) {
			entries.remove(posLong);
			blends.remove(posLong);
		}
		if (entries.isEmpty()) chunks.remove(chunkKey);
		dirty.add(chunkKey);
		setDirty();
	}

	/** Returns and clears the set of chunks modified since the last call. */
	public LongSet takeDirtyChunks() {
		// Returns a shared empty set, so nothing is allocated when no chunk changed.
		if (dirty.isEmpty()) return LongSet.of();
		// A copy is returned because clearing dirty would otherwise empty the caller's set too.
		LongSet copy = new LongOpenHashSet(dirty);
		dirty.clear();
		return copy;
	}

	/**
	 * registries is never read, which lets TYPE pass null.
	 */
	public static ServerTintStore load(CompoundTag tag, HolderLookup.Provider registries) {
		ServerTintStore store = new ServerTintStore();

		ListTag chunkList = tag.getListOrEmpty(TAG_CHUNKS);
		for (int i = 0; i < chunkList.size(); i++) {
			CompoundTag chunkTag = chunkList.getCompoundOrEmpty(i);
			// A missing key reads as 0.
			long chunkKey = chunkTag.getLongOr(TAG_CHUNK_KEY, 0L);
			ListTag entries = chunkTag.getListOrEmpty(TAG_ENTRIES);
			Long2ObjectMap<Identifier> map = new Long2ObjectOpenHashMap<>(entries.size());

			for (int j = 0; j < entries.size(); j++) {
				CompoundTag entry = entries.getCompoundOrEmpty(j);
				// An entry with a missing or unparseable biome is skipped along with its blend.
				Identifier biome = Identifier.tryParse(entry.getStringOr(TAG_BIOME, ""));
				if (biome != null) {
					map.put(entry.getLongOr(TAG_POS, 0L), biome);
					int blend = entry.getByteOr("Blend", (byte) 0);
					// Only modes 1..2 are stored; anything else (including an
					// absent tag, which getByteOr maps to 0) means no blend.
					if (blend > 0 && blend <= 2) {
						store.blends.put(entry.getLongOr(TAG_POS, 0L), (byte) blend);
					}
				}
			}
			// Empty buckets are not stored, which keeps hasChunk and isEmpty meaning "has
			// overrides".
			if (!map.isEmpty()) store.chunks.put(chunkKey, map);
		}

		return store;
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag chunkList = new ListTag();

		for (Map.Entry<Long, Long2ObjectMap<Identifier>> chunk : chunks.entrySet()) {
			CompoundTag chunkTag = new CompoundTag();
			chunkTag.putLong(TAG_CHUNK_KEY, chunk.getKey());

			ListTag entries = new ListTag();
			for (Long2ObjectMap.Entry<Identifier> entry : chunk.getValue().long2ObjectEntrySet()) {
				CompoundTag entryTag = new CompoundTag();
				entryTag.putLong(TAG_POS, entry.getLongKey());
				// Written as the identifier string and read back with tryParse in load.
				entryTag.putString(TAG_BIOME, entry.getValue().toString());
				byte blend = blends.get(entry.getLongKey());
				// Omitted for 0 to match the sparse map, and load reads an absent tag as 0.
				if (blend != 0) entryTag.putByte("Blend", blend);
				entries.add(entryTag);
			}
			chunkTag.put(TAG_ENTRIES, entries);
			chunkList.add(chunkTag);
		}

		tag.put(TAG_CHUNKS, chunkList);
		return tag;
	}
}
