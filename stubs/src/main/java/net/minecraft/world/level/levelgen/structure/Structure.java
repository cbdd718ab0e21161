// Stand-in for Minecraft's Structure (not served here): a structure kind; only its spawn overrides are kept.
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;
import net.minecraft.world.entity.MobCategory;

public class Structure {
    private final Map<MobCategory, StructureSpawnOverride> spawnOverrides;

    public Structure(Map<MobCategory, StructureSpawnOverride> spawnOverrides) {
        this.spawnOverrides = spawnOverrides;
    }

    public Map<MobCategory, StructureSpawnOverride> spawnOverrides() {
        return spawnOverrides;
    }
}
