// Stand-in for NeoForge's TicketController, written for this build: a mod's named set of force-loaded chunks, kept per level and owner.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class TicketController {
    private final Identifier id;
    private final Map<ServerLevel, Map<Long, Set<BlockPos>>> forced = new HashMap<>();

    public TicketController(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    /** Adds or removes the owner's ticket on a chunk; true when that changed anything. */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Map<Long, Set<BlockPos>> chunks = forced.computeIfAbsent(level, l -> new HashMap<>());
        long key = ChunkPos.pack(chunkX, chunkZ);
        if (add) return chunks.computeIfAbsent(key, k -> new HashSet<>()).add(owner.immutable());
        Set<BlockPos> owners = chunks.get(key);
        if (owners == null || !owners.remove(owner)) return false;
        if (owners.isEmpty()) chunks.remove(key);
        return true;
    }

}
