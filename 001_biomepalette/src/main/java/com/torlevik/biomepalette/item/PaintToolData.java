/*
 * Stores a paint tool's settings in the item stack's custom data under a BiomePaint compound, and
 * reads them back with clamping. read falls back to a default for each missing key. A stack that
 * was never saved therefore yields a null biome, radius 0, target BOTH and blend 0. configured
 * reports the Configured flag that save writes as true.
 */
package com.torlevik.biomepalette.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * target is one of BOTH, BLOCKS or WATER. read clamps target to 0..2 and radius to 0..MAX_RADIUS;
 * the constructor and save do not clamp.
 */
public record PaintToolData(Identifier biome, int radius, int target, int blend) {
    public static final int BOTH = 0;
    public static final int BLOCKS = 1;
    public static final int WATER = 2;
    public static final int MIN_BUCKET_RADIUS = 2;
    public static final int MAX_RADIUS = 8;

    /** Creates tool data with blend mode 0. */
    public PaintToolData(Identifier biome, int radius, int target) {
        this(biome, radius, target, 0);
    }

    public static PaintToolData read(ItemStack stack) {
        CompoundTag tag = readTag(stack);
        // A stored string that cannot be parsed gives a null biome, just as a missing key does.
        Identifier biome = tag.contains("Biome")
            ? Identifier.tryParse(tag.getStringOr("Biome", ""))
            : null;
        return new PaintToolData(
            biome,
            Math.max(0, Math.min(MAX_RADIUS, tag.getIntOr("Radius", 0))),
            Math.max(0, Math.min(WATER, tag.getIntOr("Target", BOTH))),
            // Stored blend modes are clamped to 0..2.
            Math.max(0, Math.min(2, tag.getIntOr("Blend", 0)))
        );
    }

    public static boolean configured(ItemStack stack) {
        return readTag(stack).getBooleanOr("Configured", false);
    }

    public void save(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Configured", true);
        if (biome != null) tag.putString("Biome", biome.toString());
        tag.putInt("Radius", radius);
        tag.putInt("Target", target);
        tag.putInt("Blend", blend);
        writeTag(stack, tag);
    }

    private static CompoundTag readTag(ItemStack stack) {
        // Works on a copy, so editing the returned tag does not change the stack.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getCompoundOrEmpty("BiomePaint");
    }

    private static void writeTag(ItemStack stack, CompoundTag tag) {
        // Other custom data on the stack is kept and only the BiomePaint entry is replaced. The
        // stack receives a new component value built from the edited copy.
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        data.put("BiomePaint", tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }
}
