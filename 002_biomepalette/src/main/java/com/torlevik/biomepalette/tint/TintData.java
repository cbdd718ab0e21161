package com.torlevik.biomepalette.tint;

import com.torlevik.biomepalette.registry.BPItems;

import net.minecraft.class_1747;
import net.minecraft.class_1755;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Accessors for the {@code BiomePalette} NBT attached to a tinted carrier stack.
 * All helpers are pure — they do not modify the passed-in stack (except for the explicit
 * {@code create} factories, which build a fresh one).
 */
public final class TintData {

    private static final String TAG_ROOT = "BiomePalette";
    private static final String TAG_SOURCE = "Source";
    private static final String TAG_BIOME = "Biome";

    private TintData() {
    }

    /**
     * The carrier for a given source: bucket sources get the bucket carrier; everything else gets
     * the block carrier.
     */
    private static class_1792 carrierFor(class_1792 source) {
        // Any class_1755 source gets the bucket carrier. Every other item, block item or not, gets
        // the block carrier.
        return source instanceof class_1755 ? BPItems.TINTED_BUCKET.get() : BPItems.TINTED_BLOCK.get();
    }

    /** A carrier stack that also carries a blend strength. */
    public static class_1799 create(class_1792 source, class_2960 biome, int count, int blend) {
        class_1799 stack = create(source, biome, count);
        // The blend sits at the top level of the stack tag, beside the BiomePalette root, so
        // isTinted and the root readers ignore it. It is stored as given; blend() clamps it when
        // reading.
        stack.method_7948().method_10569("BiomePaletteBlend", blend);
        return stack;
    }

    /** The blend strength carried by this stack, clamped to 0..2; 0 means a plain hard-edged tint. */
    public static int blend(class_1799 stack) {
        // For example, a stored 5 reads as 2 and a stored -1 as 0. A stack with no tag reads as 0.
        return stack.method_7969() == null
            ? 0
            : Math.max(0, Math.min(2, stack.method_7969().method_10550("BiomePaletteBlend")));
    }

    /** Builds a fresh carrier with the given source and biome. */
    public static class_1799 create(class_1792 source, class_2960 biome, int count) {
        // The source is stored by registry id and the biome as a string. If either later fails to
        // parse or resolve, the readers below return null.
        class_1799 stack = new class_1799(carrierFor(source), count);
        class_2487 root = new class_2487();
        root.method_10582(TAG_SOURCE, class_7923.field_41178.method_10221(source).toString());
        root.method_10582(TAG_BIOME, biome.toString());
        stack.method_7948().method_10566(TAG_ROOT, root);
        return stack;
    }

    /** Convenience overload with count=1. */
    public static class_1799 create(class_1792 source, class_2960 biome) {
        return create(source, biome, 1);
    }

    @Nullable
    private static class_2487 root(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        // Null unless the stack holds a BiomePalette entry of the expected tag type.
        if (tag == null || !tag.method_10573(TAG_ROOT, 10)) {
            return null;
        }
        return tag.method_10562(TAG_ROOT);
    }

    @Nullable
    public static class_1792 sourceItem(class_1799 stack) {
        class_2487 root = root(stack);
        if (root == null) {
            return null;
        }
        class_2960 id = class_2960.method_12829(root.method_10558(TAG_SOURCE));
        if (id == null) {
            return null;
        }
        class_1792 item = class_7923.field_41178.method_10223(id);
        // field_8162 counts as no source, so such a stack is treated as untinted.
        return item == class_1802.field_8162 ? null : item;
    }

    @Nullable
    public static class_2248 sourceBlock(class_1799 stack) {
        class_1792 source = sourceItem(stack);
        // Sources that are not block items (such as buckets) give null here.
        return source instanceof class_1747 blockItem ? blockItem.method_7711() : null;
    }

    @Nullable
    public static class_2960 biome(class_1799 stack) {
        class_2487 root = root(stack);
        if (root == null) {
            return null;
        }
        return class_2960.method_12829(root.method_10558(TAG_BIOME));
    }

    public static boolean isTinted(class_1799 stack) {
        // Requires the right carrier item plus both a resolvable source and a parsable biome. The
        // blend plays no part.
        boolean carrier = stack.method_31574(BPItems.TINTED_BLOCK.get()) || stack.method_31574(BPItems.TINTED_BUCKET.get());
        return carrier && sourceItem(stack) != null && biome(stack) != null;
    }

    /**
     * The stack's base item: a stack with a valid source resolves to that source; any other stack
     * resolves to its own item.
     */
    public static class_1792 baseItemOf(class_1799 stack) {
        class_1792 source = sourceItem(stack);
        // A carrier with broken data resolves to the carrier item itself.
        return source != null ? source : stack.method_7909();
    }
}
