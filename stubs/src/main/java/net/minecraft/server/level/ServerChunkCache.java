// Stand-in for Minecraft's ServerChunkCache (not served here): the server level's chunk source; tickets are recorded, chunks are always there.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel serverLevel;
    private final ChunkGenerator generator;
    private final Set<Long> ticketed = new HashSet<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        super(level);
        this.serverLevel = level;
        this.generator = generator;
    }

    @Override
    public ServerLevel getLevel() {
        return serverLevel;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** A block changed; clients learn about it through Level.sendBlockUpdated listeners. */
    public void blockChanged(BlockPos pos) {
        // the chunk holder sends the block and its block entity's update packet to the watching clients
        var state = serverLevel.getBlockState(pos);
        serverLevel.sendBlockUpdated(pos, state, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
    }

    /**
     * The body is empty here, while Minecraft starts tracking the entity for watching clients.
     */
    public void addEntity(Entity entity) {
    }

    public void removeEntity(Entity entity) {
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        // Type and radius are ignored, and only the center chunk is recorded.
        ticketed.add(pos.pack());
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        ticketed.remove(pos.pack());
    }

    public void addRegionTicket(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
    }

    public void removeRegionTicket(TicketType type, ChunkPos pos, int radius) {
        removeTicketWithRadius(type, pos, radius);
    }

    public boolean hasTicket(ChunkPos pos) {
        return ticketed.contains(pos.pack());
    }

    public void updateChunkForced(ChunkPos pos, boolean forced) {
        if (forced) ticketed.add(pos.pack());
        else ticketed.remove(pos.pack());
    }

    public void save(boolean flush) {
    }
}
