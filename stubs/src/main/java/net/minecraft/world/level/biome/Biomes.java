// Stand-in for Minecraft's Biomes (not served here): keys of vanilla biomes and plain Biome values for them (with the creature spawns Minecraft gives them), which the host puts into the biome registry.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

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

    // The creature spawns Minecraft gives the overworld biomes above, as (type, weight, min, max); other categories left out.
    private static final Object[] FARM = {"sheep", 12, 4, 4, "pig", 10, 4, 4, "chicken", 10, 4, 4, "cow", 8, 4, 4};

    static {
        creatures(PLAINS, FARM, "horse", 5, 2, 6, "donkey", 1, 1, 3);
        creatures(FOREST, FARM, "wolf", 5, 4, 4);
        creatures(BIRCH_FOREST, FARM);
        creatures(DARK_FOREST, FARM);
        creatures(TAIGA, FARM, "wolf", 8, 4, 4, "rabbit", 4, 2, 3, "fox", 8, 2, 4);
        creatures(SNOWY_PLAINS, "rabbit", 10, 2, 3, "polar_bear", 1, 1, 2);
        creatures(DESERT, "rabbit", 4, 2, 3);
        creatures(SAVANNA, FARM, "horse", 1, 2, 6, "donkey", 1, 1, 1, "armadillo", 10, 2, 3);
        creatures(BADLANDS, FARM, "armadillo", 6, 1, 2);
        creatures(JUNGLE, FARM, "parrot", 40, 1, 2, "panda", 1, 1, 2, "chicken", 10, 4, 4);
        creatures(SWAMP, FARM, "frog", 10, 2, 5);
        creatures(MANGROVE_SWAMP, "frog", 10, 2, 5);
        creatures(MUSHROOM_FIELDS, "mooshroom", 8, 4, 8);
        creatures(FROZEN_OCEAN, "polar_bear", 1, 1, 2);
        creatures(BEACH, "turtle", 5, 2, 5);
        creatures(CHERRY_GROVE, "pig", 1, 1, 2, "rabbit", 2, 2, 6, "sheep", 2, 2, 4);
    }

    private Biomes() {}

    /**
     * Replaces the key's stored Biome with a copy whose spawn settings hold only the CREATURE
     * category, so monsters, water and ambient mobs spawn nowhere, unlike Minecraft's biomes.
     */
    private static void creatures(ResourceKey<Biome> key, Object... spec) {
        List<Object> flat = new ArrayList<>();
        for (Object o : spec) flat.addAll(o instanceof Object[] group ? List.of(group) : List.of(o));
        WeightedList.Builder<MobSpawnSettings.SpawnerData> list = WeightedList.builder();
        for (int i = 0; i < flat.size(); i += 4) {
            EntityType<?> type = EntityType.byString("minecraft:" + flat.get(i)).orElseThrow();
            list.add(new MobSpawnSettings.SpawnerData(type, (int) flat.get(i + 2), (int) flat.get(i + 3)), (int) flat.get(i + 1));
        }
        Map<MobCategory, WeightedList<MobSpawnSettings.SpawnerData>> spawns = new EnumMap<>(MobCategory.class);
        spawns.put(MobCategory.CREATURE, list.build());
        Biome b = DEFAULTS.get(key);
        DEFAULTS.put(key, new Biome(b.getBaseTemperature(), b.getDownfall(), b.hasPrecipitation(), b.getGrassColor(0, 0),
                b.getFoliageColor(), b.getWaterColor(), b.getGenerationSettings(), new MobSpawnSettings(spawns)));
    }

    /**
     * Besides creating the key, stores a plain Biome for it in DEFAULTS; Minecraft's Biomes only
     * creates keys and holds no biome values.
     */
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
