// Stand-in for Minecraft's many mob classes (not served here): generic creatures that vanilla types with no class of their own here are made of.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public final class VanillaMobs {
    private VanillaMobs() {
    }

    private static net.minecraft.sounds.SoundEvent ambientOf(Entity mob) {
        return net.minecraft.sounds.SoundEvent.createVariableRangeEvent(net.minecraft.resources.Identifier.withDefaultNamespace(
                "entity." + EntityType.getKey(mob.getType()).getPath() + ".ambient"));
    }

    /** A land or flying passive animal. */
    public static class Creature extends net.minecraft.world.entity.animal.Animal {
        private int eggTime;

        public Creature(EntityType<? extends Creature> type, Level level) {
            super(type, level);
            eggTime = 6000 + random.nextInt(6000);
        }

        /** The type's own "entity.<type>.ambient" sound. */
        @Override
        protected net.minecraft.sounds.SoundEvent getAmbientSound() { return ambientOf(this); }

        /** One food for all of them here: wheat. */
        @Override
        public boolean isFood(net.minecraft.world.item.ItemStack stack) {
            // Every creature here eats wheat; in Minecraft each animal has its own food, such as
            // seeds for chickens.
            return stack.is(net.minecraft.world.item.Items.WHEAT);
        }

        /** Grown chickens lay an egg every 5 to 10 minutes. */
        @Override
        public void aiStep() {
            super.aiStep();
            if (level() instanceof net.minecraft.server.level.ServerLevel server && isAlive() && !isBaby()
                    && EntityType.getKey(getType()).getPath().equals("chicken") && --eggTime <= 0) {
                spawnAtLocation(server, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EGG));
                eggTime = 6000 + random.nextInt(6000);
            }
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

        @Override
        protected net.minecraft.sounds.SoundEvent getAmbientSound() { return ambientOf(this); }
    }
}
