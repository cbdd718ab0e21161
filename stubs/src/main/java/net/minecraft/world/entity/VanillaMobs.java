// Stand-in for Minecraft's many mob classes (not served here): generic creatures that vanilla types with no class of their own here are made of.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public final class VanillaMobs {
    private VanillaMobs() {
    }

    /** A land or flying passive animal. */
    public static class Creature extends net.minecraft.world.entity.animal.Animal {
        public Creature(EntityType<? extends Creature> type, Level level) {
            super(type, level);
        }
    }

    /** A water animal. */
    public static class Fish extends net.minecraft.world.entity.animal.fish.WaterAnimal {
        public Fish(EntityType<? extends Fish> type, Level level) {
            super(type, level);
        }
    }

    /** A hostile monster. */
    public static class Hostile extends net.minecraft.world.entity.monster.Monster {
        public Hostile(EntityType<? extends Hostile> type, Level level) {
            super(type, level);
        }
    }
}
