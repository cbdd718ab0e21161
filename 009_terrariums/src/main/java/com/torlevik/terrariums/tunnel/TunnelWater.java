package com.torlevik.terrariums.tunnel;

import com.torlevik.terrariums.block.GlassPanelBlock;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Water rules for tunnel glass pieces.
 */
public final class TunnelWater {

    private TunnelWater() {
    }

    /**
     * Whether a piece takes water from the given offset: arches and domes from the side they open toward and from
     * any side at the same level, a dry panel with its top set only from above.
     */
    public static boolean wetFrom(BlockState piece, int dx, int dy, int dz) {
        if (piece.getBlock() instanceof GlassArchBlock) {
            // +1 when the arch's open side faces up.
            int up = piece.getValue(GlassArchBlock.HALF) == Half.TOP ? 1 : -1;
            // Any offset on the open side counts, diagonals included; the zero offset never does.
            return dy * up > 0 || dy == 0 && (dx != 0 || dz != 0);
        }
        if (piece.getBlock() instanceof GlassDomeBlock) {
            int rises = GlassDomeBlock.rises(piece).getStepY();
            return dy * rises > 0 || dy == 0 && (dx != 0 || dz != 0);
        }
        // Any offset above counts, diagonals included.
        if (piece.getBlock() instanceof GlassPanelBlock && piece.getValue(GlassPanelBlock.UP) && !piece.getValue(GlassPanelBlock.WATERLOGGED)) {
            return dy > 0;
        }
        return false;
    }
}
