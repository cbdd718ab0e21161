// Stand-in for Minecraft's MobCategory (not served here): the spawn category of an entity type.
package net.minecraft.world.entity;

/**
 * Keeps no spawn cap or despawn distance, unlike Minecraft's categories.
 */
public enum MobCategory {
    MONSTER("monster", false), CREATURE("creature", true), AMBIENT("ambient", true), AXOLOTLS("axolotls", true),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", true), WATER_CREATURE("water_creature", true),
    WATER_AMBIENT("water_ambient", true), MISC("misc", true);

    private final String name;
    private final boolean friendly;

    MobCategory(String name, boolean friendly) {
        this.name = name;
        this.friendly = friendly;
    }

    public String getName() { return name; }
    public String getSerializedName() { return name; }
    public boolean isFriendly() { return friendly; }
}
