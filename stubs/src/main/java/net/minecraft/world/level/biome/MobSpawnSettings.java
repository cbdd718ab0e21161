// Stand-in for Minecraft's MobSpawnSettings (not served here): which mobs a biome spawns, per category.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(new EnumMap<>(MobCategory.class));

    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;

    /**
     * Holds only per-category lists; Minecraft's also keeps creature spawn probability and mob
     * spawn costs.
     */
    public MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners) {
        this.spawners = spawners;
    }

    public WeightedList<SpawnerData> getMobs(MobCategory category) {
        WeightedList<SpawnerData> l = spawners.get(category);
        return l == null ? WeightedList.of() : l;
    }

    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {
    }
}
