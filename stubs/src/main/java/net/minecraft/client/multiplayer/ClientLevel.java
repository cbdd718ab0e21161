// Stand-in for Minecraft's ClientLevel (not served here): the client's Level (blocks, entities, biomes as in Level) that also answers biome tints, and plays its local sounds through the sound manager.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Answers biome tints by averaging over the blend radius, and plays local sounds at once through
 * the sound manager.
 */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientPacketListener connection;
    private final ClientLevelData levelData;
    private final int seaLevel;

    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData, ResourceKey<Level> dimension,
            Holder<DimensionType> dimensionType, int viewDistance, int simulationDistance, LevelExtractor extractor,
            boolean debug, long biomeZoomSeed, int seaLevel) {
        // viewDistance, simulationDistance, extractor, debug and biomeZoomSeed are ignored here,
        // unlike Minecraft, which uses them.
        super(dimension, connection.registryAccess(), dimensionType, true);
        this.connection = connection;
        this.levelData = levelData;
        this.seaLevel = seaLevel;
    }

    /** The host's form: one client level over the given registries. */
    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType) {
        this(connection, new ClientLevelData(Difficulty.NORMAL, false, false), dimension, dimensionType, 12, 12,
                Minecraft.getInstance().levelExtractor, false, 0L, 63);
    }

    public ClientPacketListener getConnection() { return connection; }
    public ClientLevelData getLevelData() { return levelData; }

    @Override
    public int getSeaLevel() { return seaLevel; }

    /** The time of day of the level's default clock. */
    public long getDefaultClockTime() { return getDayTime(); }

    @Override
    public boolean canSeeSky(BlockPos pos) { return super.canSeeSky(pos); }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // Recomputes the blend on every call, where Minecraft caches tints per resolver.
        return calculateBlockTint(pos, resolver);
    }

    /** The resolver's colour averaged over the biome-blend square (options' radius) around the column. */
    public int calculateBlockTint(BlockPos pos, ColorResolver resolver) {
        int radius = Minecraft.getInstance().options.biomeBlendRadius().get();
        if (radius <= 0) return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
        int r = 0, g = 0, b = 0, n = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                at.set(pos.getX() + dx, pos.getY(), pos.getZ() + dz);
                int c = resolver.getColor(getBiome(at).value(), at.getX(), at.getZ());
                r += c >> 16 & 255;
                g += c >> 8 & 255;
                b += c & 255;
                n++;
            }
        return (r / n & 255) << 16 | (g / n & 255) << 8 | b / n & 255;
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        // distanceDelay is ignored, so distant sounds are not delayed as they are in Minecraft.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }

    @Override
    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Plays at the entity's current position, where Minecraft's sound follows the moving
        // entity.
        playLocalSound(entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch, false);
    }

    public static class ClientLevelData {
        private final Difficulty difficulty;
        private final boolean hardcore;
        private final boolean isFlat;

        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean isFlat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.isFlat = isFlat;
        }

        public Difficulty getDifficulty() { return difficulty; }
        public boolean isHardcore() { return hardcore; }
        public boolean isFlat() { return isFlat; }
    }
}
