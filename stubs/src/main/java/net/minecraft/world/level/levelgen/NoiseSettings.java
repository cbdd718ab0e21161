// Stand-in for Minecraft's NoiseSettings (not served here): the generated height range.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public static final NoiseSettings OVERWORLD_NOISE_SETTINGS = new NoiseSettings(-64, 384, 1, 2);
}
