/*
 * Collects the positions of every block entity in a loaded server-side habitat chunk whose type
 * rejects the block state at that position, removes those entries only after the scan, then logs
 * how many were cleared; other chunks are left untouched.
 */
package com.torlevik.terrariums.event;

import com.mojang.logging.LogUtils;
import com.torlevik.terrariums.TerrariumsMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * When a habitat chunk loads, removes block entities whose type is not valid for the block state
 * at their position.
 */
@EventBusSubscriber(modid = "terrariums")
public final class HabitatRepair {
    private HabitatRepair() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(TerrariumsMod.HABITAT_DIM)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }

        // The list is created only on the first mismatch, so a chunk with nothing to clear
        // allocates nothing and returns without logging.
        List<BlockPos> stale = null;
        for (var entry : chunk.getBlockEntities().entrySet()) {
            BlockEntity be = entry.getValue();
            if (!be.getType().isValid(chunk.getBlockState(entry.getKey()))) {
                if (stale == null) {
                    stale = new ArrayList<>();
                }
                stale.add(entry.getKey());
            }
        }

        if (stale == null) {
            return;
        }
        // Removal waits until the loop over the chunk's block entity map has finished, so that map
        // is not changed while it is being iterated.
        for (BlockPos pos : stale) {
            chunk.removeBlockEntity(pos);
        }
        // The suffix gives "entity" for a count of one and "entities" otherwise, so three stale
        // positions log as "3 orphaned block entities".
        LogUtils.getLogger().info("Terrariums: cleared {} orphaned block entit{} from habitat chunk {}",
                stale.size(), stale.size() == 1 ? "y" : "ies", chunk.getPos());
    }
}
