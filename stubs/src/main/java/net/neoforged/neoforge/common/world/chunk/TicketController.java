// Stand-in for NeoForge's TicketController, written for this build: a mod's named set of force-loaded chunks, kept per level and owner.
package net.neoforged.neoforge.common.world.chunk;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.ChunkPos;

public class TicketController {
    private final Identifier id;
    private final Map<ServerLevel, Map<Long, Set<BlockPos>>> forced = new HashMap<>();

    private static final List<TicketController> ALL = new ArrayList<>();

    public TicketController(Identifier id) {
        this.id = id;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public Identifier id() {
        return id;
    }

    /** Adds or removes the owner's ticket on a chunk; true when that changed anything. */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        // The ticking flag is never read and the level is never asked to load anything: only the
        // owner sets are recorded. NeoForge's controller adds real chunk tickets and keeps ticking
        // and non-ticking ones apart.
        Map<Long, Set<BlockPos>> chunks = forced.computeIfAbsent(level, l -> new HashMap<>());
        long key = ChunkPos.pack(chunkX, chunkZ);
        if (add) return chunks.computeIfAbsent(key, k -> new HashSet<>()).add(owner.immutable());
        Set<BlockPos> owners = chunks.get(key);
        if (owners == null || !owners.remove(owner)) return false;
        if (owners.isEmpty()) chunks.remove(key);
        return true;
    }


    // As NeoForge keeps forced chunks with the world: the host writes every controller's tickets when the server
    // stops and puts them back when the world opens again (before the server-started event).
    private static Path file(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("neoforge_forced_chunks.dat");
    }

    public static void saveAll(MinecraftServer server) {
        CompoundTag all = new CompoundTag();
        synchronized (ALL) {
            for (TicketController c : ALL) {
                CompoundTag byLevel = new CompoundTag();
                c.forced.forEach((level, chunks) -> {
                    if (level.getServer() != server || chunks.isEmpty()) return;
                    ListTag list = new ListTag();
                    chunks.forEach((chunk, owners) -> {
                        CompoundTag t = new CompoundTag();
                        t.putLong("Chunk", chunk);
                        t.putLongArray("Owners", owners.stream().mapToLong(BlockPos::asLong).toArray());
                        list.add(t);
                    });
                    byLevel.put(level.dimension().identifier().toString(), list);
                });
                if (!byLevel.isEmpty()) all.put(c.id.toString(), byLevel);
            }
        }
        try {
            Files.createDirectories(file(server).getParent());
            NbtIo.write(all, file(server));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void loadAll(MinecraftServer server) {
        if (!Files.isRegularFile(file(server))) return;
        CompoundTag all;
        try {
            all = NbtIo.read(file(server));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (ALL) {
            for (TicketController c : ALL) {
                CompoundTag byLevel = all.getCompoundOrEmpty(c.id.toString());
                for (ServerLevel level : server.getAllLevels()) {
                    for (var t : byLevel.getListOrEmpty(level.dimension().identifier().toString())) {
                        CompoundTag entry = (CompoundTag) t;
                        Set<BlockPos> owners = c.forced.computeIfAbsent(level, l -> new HashMap<>())
                                .computeIfAbsent(entry.getLongOr("Chunk", 0L), k -> new HashSet<>());
                        for (long o : entry.getLongArray("Owners").orElse(new long[0])) owners.add(BlockPos.of(o));
                    }
                }
            }
        }
    }
}
