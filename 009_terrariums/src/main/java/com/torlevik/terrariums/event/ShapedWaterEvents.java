package com.torlevik.terrariums.event;

import com.torlevik.terrariums.world.ShapedWater;
import com.torlevik.terrariums.world.ShapedWaterNews;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Keeps shaped water in sync: the server sends it with each chunk a player starts watching and
 * forgets it where blocks are placed or broken; the client drops its render data when chunks or
 * the level unload.
 */
@EventBusSubscriber(modid = "terrariums")
public final class ShapedWaterEvents {
    private ShapedWaterEvents() {
    }

    /** send the chunk's shaped water to the player who just started watching it */
    @SubscribeEvent
    public static void chunkSent(ChunkWatchEvent.Sent event) {
        // This runs for each chunk as it is sent, so a player who starts watching a chunk again
        // gets its shaped water again.
        ShapedWaterNews.chunkSent(event.getPlayer(), event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        // Placing any block at a position forgets its shaped water. Client levels are ignored.
        if (event.getLevel() instanceof ServerLevel level) ShapedWaterNews.forget(level, event.getPos());
    }

    /** forget shaped water at a broken position */
    @SubscribeEvent
    public static void broken(BreakBlockEvent event) {
        if (event.getLevel() instanceof ServerLevel level) ShapedWaterNews.forget(level, event.getPos());
    }

    /** drop the client's render data for an unloaded chunk */
    @SubscribeEvent
    public static void chunkUnloaded(ChunkEvent.Unload event) {
        // Only the client drops render data, keyed by the chunk's packed position.
        if (event.getLevel().isClientSide()) ShapedWater.clearChunk(((LevelChunk) event.getChunk()).getPos().pack());
    }

    /** clear all of the client's render data when its level unloads */
    @SubscribeEvent
    public static void levelUnloaded(LevelEvent.Unload event) {
        // All render data is cleared, so nothing from the unloaded level carries into the next
        // one.
        if (event.getLevel().isClientSide()) ShapedWater.VIEW.clear();
    }
}
