// Stand-in for Minecraft's Biomes (not served here): keys of vanilla biomes and plain Biome values for them, which the host puts into the biome registry.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    private static final Map<ResourceKey<Biome>, Biome> DEFAULTS = new LinkedHashMap<>();

    public static final ResourceKey<Biome> PLAINS = key("plains", 0.8F, 0.4F, 0x91BD59, 0x77AB2F, 0x3F76E4);
    public static final ResourceKey<Biome> FOREST = key("forest", 0.7F, 0.8F, 0x79C05A, 0x59AE30, 0x3F76E4);
    public static final ResourceKey<Biome> BIRCH_FOREST = key("birch_forest", 0.6F, 0.6F, 0x88BB67, 0x6BA941, 0x3F76E4);
    public static final ResourceKey<Biome> DARK_FOREST = key("dark_forest", 0.7F, 0.8F, 0x507A32, 0x59AE30, 0x3F76E4);
    public static final ResourceKey<Biome> TAIGA = key("taiga", 0.25F, 0.8F, 0x86B783, 0x68A464, 0x3F76E4);
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains", 0.0F, 0.5F, 0x80B497, 0x60A17B, 0x3F76E4);
    public static final ResourceKey<Biome> DESERT = key("desert", 2.0F, 0.0F, 0xBFB755, 0xAEA42A, 0x3F76E4);
    public static final ResourceKey<Biome> SAVANNA = key("savanna", 2.0F, 0.0F, 0xBFB755, 0xAEA42A, 0x3F76E4);
    public static final ResourceKey<Biome> BADLANDS = key("badlands", 2.0F, 0.0F, 0x90814D, 0x9E814D, 0x3F76E4);
    public static final ResourceKey<Biome> JUNGLE = key("jungle", 0.95F, 0.9F, 0x59C93C, 0x30BB0B, 0x3F76E4);
    public static final ResourceKey<Biome> SWAMP = key("swamp", 0.8F, 0.9F, 0x6A7039, 0x6A7039, 0x617B64);
    public static final ResourceKey<Biome> MANGROVE_SWAMP = key("mangrove_swamp", 0.8F, 0.9F, 0x6A7039, 0x8DB127, 0x3A7A6A);
    public static final ResourceKey<Biome> MUSHROOM_FIELDS = key("mushroom_fields", 0.9F, 1.0F, 0x55C93F, 0x2BBB0F, 0x3F76E4);
    public static final ResourceKey<Biome> OCEAN = key("ocean", 0.5F, 0.5F, 0x8EB971, 0x71A74D, 0x3F76E4);
    public static final ResourceKey<Biome> WARM_OCEAN = key("warm_ocean", 0.5F, 0.5F, 0x8EB971, 0x71A74D, 0x43D5EE);
    public static final ResourceKey<Biome> FROZEN_OCEAN = key("frozen_ocean", 0.0F, 0.5F, 0x80B497, 0x60A17B, 0x3938C9);
    public static final ResourceKey<Biome> RIVER = key("river", 0.5F, 0.5F, 0x8EB971, 0x71A74D, 0x3F76E4);
    public static final ResourceKey<Biome> BEACH = key("beach", 0.8F, 0.4F, 0x91BD59, 0x77AB2F, 0x3F76E4);
    public static final ResourceKey<Biome> CHERRY_GROVE = key("cherry_grove", 0.5F, 0.8F, 0xB6DB61, 0xB6DB61, 0x5DB7EF);
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes", 2.0F, 0.0F, 0xBFB755, 0xAEA42A, 0x3F76E4);
    public static final ResourceKey<Biome> CRIMSON_FOREST = key("crimson_forest", 2.0F, 0.0F, 0xBFB755, 0xAEA42A, 0x3F76E4);
    public static final ResourceKey<Biome> WARPED_FOREST = key("warped_forest", 2.0F, 0.0F, 0xBFB755, 0xAEA42A, 0x3F76E4);
    public static final ResourceKey<Biome> THE_END = key("the_end", 0.5F, 0.5F, 0x8EB971, 0x71A74D, 0x3F76E4);
    public static final ResourceKey<Biome> THE_VOID = key("the_void", 0.5F, 0.5F, 0x8EB971, 0x71A74D, 0x3F76E4);

    private Biomes() {}

    private static ResourceKey<Biome> key(String name, float temp, float downfall, int grass, int foliage, int water) {
        ResourceKey<Biome> k = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
        DEFAULTS.put(k, Biome.simple(temp, downfall, grass, foliage, water));
        return k;
    }

    /** The vanilla biomes with plain values, in a stable order (for the host's biome registry). */
    public static Map<ResourceKey<Biome>, Biome> defaults() {
        return DEFAULTS;
    }
}
