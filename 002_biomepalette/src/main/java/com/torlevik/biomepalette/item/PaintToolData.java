package com.torlevik.biomepalette.item;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Persists the biome paint tool's selected biome and mode in the stack itself.
 *
 * @param blend   blend mode, clamped to 0..2 when read
 */
public record PaintToolData(@Nullable class_2960 biome, int radius, int target, int blend) {
    /** Area-mode target: tintable blocks and water. */
    public static final int BOTH = 0;
    /** Area-mode target: tintable blocks only, not water. */
    public static final int BLOCKS = 1;
    /** Area-mode target: water only. */
    public static final int WATER = 2;

    /** Smallest radius the area tool paints with. */
    public static final int MIN_BUCKET_RADIUS = 2;
    public static final int MAX_RADIUS = 8; // Upper bound for the stored radius.

    /** Creates settings without a blend. */
    public PaintToolData(@Nullable class_2960 biome, int radius, int target) {
        this(biome, radius, target, 0);
    }

    /** Reads the current settings; missing values read as zero and stored numbers are clamped. */
    public static PaintToolData read(class_1799 stack) {
        class_2487 tag = readTag(stack);
        class_2960 biome = tag.method_10545("Biome")
                ? class_2960.method_12829(tag.method_10558("Biome"))
                : null;
        return new PaintToolData(biome,
                Math.max(0, Math.min(MAX_RADIUS, tag.method_10550("Radius"))),
                Math.max(0, Math.min(WATER, tag.method_10550("Target"))),
                Math.max(0, Math.min(2, tag.method_10550("Blend"))));
    }

    /** Whether settings have been saved to this stack. */
    public static boolean configured(class_1799 stack) {
        // A stack with no root tag reads as an empty compound, so it reports unconfigured.
        return readTag(stack).method_10577("Configured");
    }

    /** Replaces all stored settings on the supplied stack. */
    public void save(class_1799 stack) {
        // A fresh compound replaces the old one, so saving a null biome drops any earlier Biome
        // key. Values are written unclamped and clamped only on read.
        class_2487 tag = new class_2487();
        tag.method_10556("Configured", true);
        if (biome != null) {
            tag.method_10582("Biome", biome.toString());
        }
        tag.method_10569("Radius", radius);
        tag.method_10569("Target", target);
        tag.method_10569("Blend", blend);
        writeTag(stack, tag);
    }

    private static class_2487 readTag(class_1799 stack) {
        class_2487 root = stack.method_7969();
        return root == null ? new class_2487() : root.method_10562("BiomePaint");
    }

    private static void writeTag(class_1799 stack, class_2487 tag) {
        stack.method_7948().method_10566("BiomePaint", tag);
    }
}
