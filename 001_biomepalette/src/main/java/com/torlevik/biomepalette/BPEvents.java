/*
 * Server-side handlers that keep each level's tint store in step with the world and with the
 * clients watching it. Breaking or placing blocks clears stored tints, and chunk watch and unwatch
 * send one player a chunk's tints or an empty set. Chunk load prunes the store against the loaded
 * chunk, and each level's post-tick ends the placement tick and broadcasts every dirty, loaded
 * chunk. Logout drops the player's reported tintable set.
 */
package com.torlevik.biomepalette;

import com.torlevik.biomepalette.net.BPNetwork;
import com.torlevik.biomepalette.net.ChunkTintPacket;
import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintPlacements;
import com.torlevik.biomepalette.tint.TintableBlocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = BiomePalette.MOD_ID)
public final class BPEvents {
    private BPEvents() {
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TintableBlocks.clearReported(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onBlockBreak(BreakBlockEvent event) {
        // Cancelled breaks keep their tint, and client-side levels are skipped because the store
        // is only read here for a ServerLevel.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        // Made immutable because the position is captured by a lambda that runs later.
        var pos = event.getPos().immutable();
        if (ServerTintStore.get(level).has(pos)) {
            // Cleared as a queued server task, after the break has gone through.
            level.getServer().execute(() -> ServerTintStore.get(level).set(pos, null));
        }
        var state = event.getState();
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            // Picks the other half: above a lower half, below an upper half; a door with its lower
            // half at y=64 has its other half at y=65.
            var other = (state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below()).immutable();
            if (ServerTintStore.get(level).has(other)) {
                // The other half of a double block loses its tint as well.
                level.getServer().execute(() -> ServerTintStore.get(level).set(other, null));
            }
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            // A multi-place reports every placed part; clear inherited tint from each.
            for (var snapshot : multi.getReplacedBlockSnapshots()) {
                clearInheritedTint(level, snapshot.getPos());
            }
        } else {
            clearInheritedTint(level, event.getPos());
        }
    }

    /**
     * TintPlacements.consume is called first, so a registered tinted placement is kept and
     * consumed even when the position holds fluid; only after that does the fluid check run.
     */
    private static void clearInheritedTint(ServerLevel level, BlockPos pos) {
        if (TintPlacements.consume(pos)) return; // registered tinted placement: keep
        // Checks the block now at pos, so a placed block that holds fluid keeps the stored tint.
        if (!level.getBlockState(pos).getFluidState().isEmpty()) return; // fluid keeps its tint
        var store = ServerTintStore.get(level);
        if (store.has(pos)) {
            store.set(pos, null);
        }
    }

    @SubscribeEvent
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        ServerLevel level = event.getLevel();
        // The packed chunk position is the key shared by the store and the packet.
        long key = event.getPos().pack();
        var store = ServerTintStore.get(level);
        if (store.hasChunk(key)) {
            BPNetwork.sendTo(event.getPlayer(), new ChunkTintPacket(key, store.entriesIn(key), store.blendsIn(key)));
        }
    }

    @SubscribeEvent
    public static void onChunkUnwatch(ChunkWatchEvent.UnWatch event) {
        ServerLevel level = event.getLevel();
        long key = event.getPos().pack();
        if (ServerTintStore.get(level).hasChunk(key)) {
            // An empty entry map tells the client to drop this chunk's tints, and it is only sent
            // for chunks the store has, matching the watch handler.
            BPNetwork.sendTo(event.getPlayer(), new ChunkTintPacket(key, Long2ObjectMaps.emptyMap()));
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            ServerTintStore.get(level).prune(chunk);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Runs on every server level's post-tick and before the dirty check, so it runs even when
        // nothing is dirty, once per level per server tick.
        TintPlacements.endTick();
        var store = ServerTintStore.get(level);
        var dirty = store.takeDirtyChunks();
        if (dirty.isEmpty()) return;
        for (long key : dirty) {
            var chunk = ChunkPos.unpack(key);
            // Chunks that are not loaded are skipped; a player who later watches them gets their
            // tints from the watch handler.
            if (level.hasChunk(chunk.x(), chunk.z())) {
                BPDebug.trace("flush", "chunk %d,%d -> %d entries", chunk.x(), chunk.z(), store.entriesIn(key).size());
                // Sends all of the chunk's entries and blends rather than only the change, and the
                // client replaces its whole map for that chunk.
                BPNetwork.sendToChunk(level, chunk, new ChunkTintPacket(key, store.entriesIn(key), store.blendsIn(key)));
            }
        }
    }
}
