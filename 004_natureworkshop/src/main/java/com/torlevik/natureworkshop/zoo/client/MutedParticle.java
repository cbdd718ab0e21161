package com.torlevik.natureworkshop.zoo.client;

import net.minecraft.class_1309;
import net.minecraft.class_2400;
import net.minecraft.class_3999;
import net.minecraft.class_4002;
import net.minecraft.class_4003;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_707;

import org.jetbrains.annotations.Nullable;

/**
 * The "muted" mark: a sprite held just above a silent mob for as long as it stays silent, alive in
 * the same level, and marks are being shown. Without a mob it is a free mark that drifts upwards and
 * fades out within 30 ticks.
 */
public class MutedParticle extends class_4003 {
    /** The muted sprite set, recorded when the provider is created. */
    static class_4002 sprites;

    private final @Nullable class_1309 mob;

    MutedParticle(class_638 level, double x, double y, double z, class_4002 sprites, @Nullable class_1309 mob) {
        super(level, x, y, z);
        this.mob = mob;
        method_18140(sprites);
        field_3844 = 0F;
        field_3862 = false; // holds still over the mob
        field_3850 = field_3869 = field_3852 = 0D;
        field_17867 = 0.17F;
        // A mark on a mob ends when the mob stops qualifying; a free mark lives 30 ticks.
        field_3847 = (mob != null) ? Integer.MAX_VALUE : 30;
    }

    /** The mark's height: 0.45 above the top of the mob's bounding box. */
    static double above(class_1309 mob) {
        return mob.method_23318() + mob.method_17682() + 0.45;
    }

    public void method_3070() {
        // Held, not flown: the pose is set directly each tick.
        field_3858 = field_3874;
        field_3838 = field_3854;
        field_3856 = field_3871;

        if (mob == null) {
            // The post-increment makes a free mark go on the tick its age reaches 30.
            if (field_3866++ >= field_3847) {
                method_3085();
            }
            // Drifts slowly upwards and fades over its last ten ticks.
            field_3854 += 0.01D;
            // Alpha is (lifetime - age) / 10, capped at 1. Example: age 25 of 30 gives 0.5, so
            // only the last ten ticks fade.
            field_3841 = Math.min(1F, (float) (field_3847 - field_3866) / 10F);
            return;
        }

        // Follow the mob while it is present, silent, in this level and marks are shown.
        if (!mob.method_31481() && mob.method_5701() && mob.method_37908() == field_3851 && ZooClient.showingMarks()) {
            // The age still counts here, but it cannot reach the mob mark's lifetime.
            field_3866++;
            method_3063(mob.method_23317(), above(mob), mob.method_23321());
            return;
        }
        method_3085();
    }

    public class_3999 method_18122() {
        return class_3999.field_17829;
    }

    protected int method_3068(float partialTick) {
        return 15728880; // full bright: legible in any dark
    }

    public static class Provider implements class_707<class_2400> {
        private final class_4002 set;

        public Provider(class_4002 set) {
            this.set = set;
            // Held statically so marks can be built without a provider at hand. The provider
            // created last is the one kept.
            MutedParticle.sprites = set;
        }

        @Override
        public class_703 method_3090(class_2400 type, class_638 level,
                                     double x, double y, double z, double dx, double dy, double dz) {
            // The provider only ever makes free marks. The velocity arguments are ignored.
            return new MutedParticle(level, x, y, z, set, null);
        }
    }
}
