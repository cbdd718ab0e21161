package com.torlevik.terrariums.world;

import com.mojang.logging.LogUtils;
import com.torlevik.terrariums.TerrariumsMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.slf4j.Logger;

/** Registers hand-written saved data as a {@link SavedDataType}, and carries data over from the
 * files it was kept in before, under the dimension's old {@code data} folders.
 *
 * <p>{@link #get} finds such a file, hands its contents to the given loader and stores the result
 * under the new type, so the next save writes it in the new place.
 */
public final class LegacySavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    private LegacySavedData() {
    }

    /** Wraps a zero-argument factory and tag load/save functions into a {@link SavedDataType}.
     * Without a level the codec uses {@link RegistryAccess#EMPTY} as registries. */
    public static <T extends SavedData> SavedDataType<T> type(
            String name,
            Supplier<T> fresh,
            BiFunction<CompoundTag, HolderLookup.Provider, T> load,
            BiFunction<T, HolderLookup.Provider, CompoundTag> save) {
        // The codec is built for each level it is asked for, so load and save see that level's
        // registries.
        return new SavedDataType<>(
                TerrariumsMod.id(name),
                level -> fresh.get(),
                level -> {
                    HolderLookup.Provider registries = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
                    // The stored tag goes to load as it is, and whatever save returns becomes the
                    // stored tag; no wrapping is added.
                    return CompoundTag.CODEC.xmap(
                            tag -> load.apply(tag, registries),
                            data -> save.apply(data, registries));
                });
    }

    /** The level's data for {@code type}; if there is none yet, it is read from an old
     * {@code <legacyName>.dat} file where one exists and can be read, otherwise created fresh. */
    @SuppressWarnings("unchecked")
    public static <T extends SavedData> T get(
            ServerLevel level, SavedDataType<T> type, String legacyName, BiFunction<CompoundTag, HolderLookup.Provider, T> load) {
        SavedDataStorage storage = level.getDataStorage();
        // Data already held or saved under the new type wins, so old files are read only until a
        // migrated copy has been stored.
        T data = (T) storage.get(type);
        if (data != null) {
            return data;
        }
        // Candidates are tried in order and the first readable one is used; paths that are not
        // regular files are skipped.
        for (Path file : legacyFiles(level, legacyName)) {
            if (!Files.isRegularFile(file)) {
                continue;
            }
            try {
                CompoundTag whole = storage.readTagFromDisk(file, null, 0);
                // Old files kept their payload under "data"; a file without it gives the loader an
                // empty tag.
                data = load.apply(whole.getCompoundOrEmpty("data"), level.registryAccess());
                // The old file is not deleted; it simply stops being read once this entry exists.
                storage.set(type, data);
                LOGGER.info("Moved {} to {}", file, type.id());
                return data;
            } catch (IOException | RuntimeException e) {
                // An unreadable file is logged and skipped; the next candidate or fresh data is used.
                LOGGER.error("Couldn't read {}", file, e);
            }
        }
        return (T) storage.computeIfAbsent(type);
    }

    /** Each file a dimension's old data could be sitting in: the vanilla dimension folder first,
     * then the dimension's storage folder. */
    private static List<Path> legacyFiles(ServerLevel level, String legacyName) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        String file = legacyName + ".dat";
        List<Path> out = new ArrayList<>();
        ResourceKey<Level> dim = level.dimension();
        if (dim == Level.OVERWORLD) {
            out.add(root.resolve("data").resolve(file));
        } else if (dim == Level.NETHER) {
            out.add(root.resolve("DIM-1").resolve("data").resolve(file));
        } else if (dim == Level.END) {
            out.add(root.resolve("DIM1").resolve("data").resolve(file));
        }
        // Every dimension gets this candidate; the three vanilla ones also have their fixed folder
        // checked first.
        out.add(DimensionType.getStorageFolder(dim, root).resolve("data").resolve(file));
        return out;
    }
}
