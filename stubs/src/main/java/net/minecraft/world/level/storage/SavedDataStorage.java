// Stand-in for Minecraft's SavedDataStorage (not served here): a level's saved data, kept in memory and written as
// gzipped NBT files <dataFolder>/<namespace>/<path>.dat ({data: ..., DataVersion: n}); read back on first use.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.jetbrains.annotations.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    /**
     * A fixed number here, where vanilla stamps the running game's own data version.
     */
    public static final int DATA_VERSION = 4600;
    private final Map<SavedDataType<?>, Optional<SavedData>> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    @Nullable
    private final ServerLevel level;

    public SavedDataStorage(Path dataFolder, @Nullable ServerLevel level) {
        this.dataFolder = dataFolder;
        this.level = level;
    }

    public Path getDataFolder() {
        return dataFolder;
    }

    private Path fileOf(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().apply(level);
            set(type, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        Optional<SavedData> cached = cache.get(type);
        if (cached == null) {
            cached = Optional.ofNullable(readSavedData(type));
            cache.put(type, cached);
        }
        return (T) cached.orElse(null);
    }

    @Nullable
    private <T extends SavedData> T readSavedData(SavedDataType<T> type) {
        Path file = fileOf(type);
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = readTagFromDisk(file, type.dataFixType(), DATA_VERSION);
            Tag data = root.get("data");
            if (data == null) return null;
            Codec<T> codec = type.codec().apply(level);
            return codec.parse(NbtOps.INSTANCE, data).result().orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't read saved data " + file, e);
        }
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, Optional.of(data));
        data.setDirty();
    }

    /**
     * Returns the gzipped NBT exactly as read: fixType and version are ignored, so no data fixing
     * runs, unlike vanilla, which upgrades the tag from its stored DataVersion.
     */
    public CompoundTag readTagFromDisk(Path file, @Nullable DataFixTypes fixType, int version) throws IOException {
        return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
    }

    /** Writes every dirty entry to its file. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveAndJoin() {
        for (Map.Entry<SavedDataType<?>, Optional<SavedData>> e : cache.entrySet()) {
            SavedData data = e.getValue().orElse(null);
            if (data == null || !data.isDirty()) continue;
            SavedDataType<?> type = e.getKey();
            Codec<SavedData> codec = (Codec<SavedData>) (Codec) type.codec().apply(level);
            Tag encoded = codec.encodeStart(NbtOps.INSTANCE, data).result()
                    .orElseThrow(() -> new IllegalStateException("Couldn't encode saved data " + type.id()));
            CompoundTag root = new CompoundTag();
            root.put("data", encoded);
            root.putInt("DataVersion", DATA_VERSION);
            Path file = fileOf(type);
            try {
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(root, file);
            } catch (IOException ex) {
                throw new UncheckedIOException("Couldn't save data " + file, ex);
            }
            data.setDirty(false);
        }
    }

    public void close() {
        saveAndJoin();
    }
}
