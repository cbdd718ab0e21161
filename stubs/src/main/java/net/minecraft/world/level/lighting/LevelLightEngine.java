// Stand-in for Minecraft's LevelLightEngine (not served here): no light propagation; sky light is 15 above the
// highest motion-blocking block and 0 below it, block light is the emission of the block itself.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelLightEngine {
    private final Level level;

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    public interface LayerLightEventListener {
        int getLightValue(BlockPos pos);
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        if (layer == LightLayer.BLOCK) return pos -> level.getBlockState(pos).getLightEmission();
        return pos -> pos.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
    }

    public int getRawBrightness(BlockPos pos, int ambientDarkening) {
        int sky = getLayerListener(LightLayer.SKY).getLightValue(pos) - ambientDarkening;
        return Math.max(getLayerListener(LightLayer.BLOCK).getLightValue(pos), sky);
    }

    /**
     * Empty in this stub; Minecraft's checkBlock queues a light update for pos.
     */
    public void checkBlock(BlockPos pos) {
    }

    public int runLightUpdates() {
        return 0;
    }

    public boolean hasLightWork() {
        return false;
    }
}
