// Stand-in for Minecraft's Biome (not served here): a biome's climate, colours, generation features and mob spawns.
package net.minecraft.world.level.biome;

public class Biome {
    private final float temperature;
    private final float downfall;
    private final boolean hasPrecipitation;
    private final int grassColor;
    private final int foliageColor;
    private final int dryFoliageColor;
    private final int waterColor;
    private final int skyColor;
    private final int fogColor;
    private final BiomeGenerationSettings generationSettings;
    private final MobSpawnSettings mobSettings;

    public Biome(float temperature, float downfall, boolean hasPrecipitation, int grassColor, int foliageColor, int waterColor,
                 BiomeGenerationSettings generationSettings, MobSpawnSettings mobSettings) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.hasPrecipitation = hasPrecipitation;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        // Dry foliage, sky and fog colours are fixed in this stub, unlike Minecraft, where each
        // biome takes them from its special effects.
        this.dryFoliageColor = 0x8B6A3C;
        this.waterColor = waterColor;
        this.skyColor = 0x78A7FF;
        this.fogColor = 0xC0D8FF;
        this.generationSettings = generationSettings;
        this.mobSettings = mobSettings;
    }

    /** A plain biome from climate and colours, with no features and no spawns. */
    public static Biome simple(float temperature, float downfall, int grassColor, int foliageColor, int waterColor) {
        return new Biome(temperature, downfall, temperature < 0.95F, grassColor, foliageColor, waterColor,
                BiomeGenerationSettings.EMPTY, MobSpawnSettings.EMPTY);
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    /**
     * The position and sea level are ignored here, unlike Minecraft, which lowers the temperature
     * with height before comparing.
     */
    public boolean coldEnoughToSnow(net.minecraft.core.BlockPos pos, int seaLevel) {
        return temperature < 0.15F;
    }

    public boolean warmEnoughToRain(net.minecraft.core.BlockPos pos, int seaLevel) {
        return !coldEnoughToSnow(pos, seaLevel);
    }

    public int getGrassColor(double x, double z) {
        return grassColor;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    public int getDryFoliageColor() {
        return dryFoliageColor;
    }

    public int getWaterColor() {
        return waterColor;
    }

    public int getSkyColor() {
        return skyColor;
    }

    public int getFogColor() {
        return fogColor;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }
}
