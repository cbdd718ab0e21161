package com.torlevik.terrariums.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** Client-side redraw glue for cached shaped-water meshes. */
public final class ShapedWaterClient {
    private ShapedWaterClient() {
    }

    /** Marks a whole chunk column, or the blocks around each given position, for redrawing. */
    public static void redraw(long chunk, boolean whole, long[] positions) {
        Minecraft mc = Minecraft.getInstance();
        // With no level or renderer there is nothing to redraw, and the call does nothing.
        if (mc.level == null || mc.levelRenderer == null) return;
        if (whole) {
            // The full height of the chunk column, with a one-block margin so faces on
            // neighbouring blocks are redrawn too.
            int x = ChunkPos.getX(chunk) << 4, z = ChunkPos.getZ(chunk) << 4;
            // x-1..x+16 covers the 16 columns plus one on each side, so faces bordering the chunk
            // are redrawn as well.
            mc.levelExtractor.setBlocksDirty(x - 1, mc.level.getMinY(), z - 1,
                    x + 16, mc.level.getMaxY() + 1, z + 16);
            return;
        }
        for (long block : positions) {
            int x = BlockPos.getX(block), y = BlockPos.getY(block), z = BlockPos.getZ(block);
            // Redraws the 3x3x3 cube around each position, so faces that border it update too.
            mc.levelExtractor.setBlocksDirty(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
        }
    }
}
