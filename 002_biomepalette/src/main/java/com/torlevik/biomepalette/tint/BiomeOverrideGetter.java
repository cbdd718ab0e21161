package com.torlevik.biomepalette.tint;

import net.minecraft.class_1920;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3568;
import net.minecraft.class_3610;
import net.minecraft.class_5539;
import net.minecraft.class_6539;
import net.minecraft.class_6880;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a block-and-tint view so that every biome-colour lookup resolves to a fixed override
 * biome, and the anchor position reports a stand-in block state with no block entity.
 *
 * Everything else (other positions, light, shading, height) falls through to the delegate
 * unchanged.
 */
public final class BiomeOverrideGetter implements class_1920 {

    private final class_1920 delegate;
    private final class_6880<class_1959> biome;
    private final class_2338 anchor;
    private final class_2680 mimic;

    /**
     * Anchor comparisons use equals, so any position with the anchor's coordinates matches it.
     */
    public BiomeOverrideGetter(class_1920 delegate, class_6880<class_1959> biome, class_2338 anchor, class_2680 mimic) {
        this.delegate = delegate;
        this.biome = biome;
        this.anchor = anchor.method_10062();
        this.mimic = mimic;
    }

    @Override
    public int method_23752(class_2338 pos, class_6539 resolver) {
        // Only x and z of pos are passed on, so every height in one column gets the same colour.
        return resolver.getColor(this.biome.comp_349(), pos.method_10263(), pos.method_10260()); // Ignore the delegate's own biome entirely.
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return this.anchor.equals(pos) ? this.mimic : this.delegate.method_8320(pos); // Neighbours keep their real states.
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return this.anchor.equals(pos) ? this.mimic.method_26227() : this.delegate.method_8316(pos);
    }

    @Override
    @Nullable
    public class_2586 method_8321(class_2338 pos) {
        return this.anchor.equals(pos) ? null : this.delegate.method_8321(pos); // The stand-in at the anchor has no block entity.
    }

    @Override
    public float method_24852(class_2350 direction, boolean shade) {
        return this.delegate.method_24852(direction, shade);
    }

    @Override
    public class_3568 method_22336() {
        return this.delegate.method_22336();
    }

    @Override
    public int method_31605() {
        return this.delegate.method_31605();
    }

    @Override
    public int method_31607() {
        return this.delegate.method_31607();
    }

    /**
     * Plain forwarder to method_31605 on any accessor; it involves no override.
     */
    public static int heightOf(class_5539 accessor) {
        return accessor.method_31605();
    }
}
