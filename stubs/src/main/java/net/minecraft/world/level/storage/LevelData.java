// Stand-in for Minecraft's LevelData (not served here): a level's spawn point and times.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface LevelData {
    RespawnData getRespawnData();

    long getGameTime();

    long getDayTime();

    record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(GlobalPos.of(dimension, pos), yaw, pitch);
        }

        public BlockPos pos() {
            return globalPos.pos();
        }

        public ResourceKey<Level> dimension() {
            return globalPos.dimension();
        }
    }
}
