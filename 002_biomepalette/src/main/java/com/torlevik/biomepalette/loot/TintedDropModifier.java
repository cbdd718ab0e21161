package com.torlevik.biomepalette.loot;

import com.torlevik.biomepalette.tint.ServerTintStore;
import com.torlevik.biomepalette.tint.TintData;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

/**
 * Rewrites loot dropped from a tinted block so it keeps its tint: any stack of the item the
 * block drops becomes a tinted stack. Used when a block breaks ({@link
 * com.torlevik.biomepalette.mixin.BlockDropsMixin}).
 */
public class TintedDropModifier {

    /** Recolours {@code loot} in place if the block at {@code pos} is tinted; returns the list. */
    public static List<class_1799> apply(List<class_1799> loot, class_3218 level, class_2338 pos,
            class_2680 state) {
        // No stored biome at this position means the block was never tinted, so the drops pass
        // through unchanged.
        class_2960 biome = ServerTintStore.get(level).get(pos);
        if (biome == null) return loot;

        // Only stacks of the block's own item are recoloured and every other drop stays as it is.
        // A block with no item leaves the loot untouched.
        class_1792 expected = state.method_26204().method_8389();
        if (expected == null) return loot;

        for (int i = 0; i < loot.size(); i++) {
            class_1799 stack = loot.get(i);
            if (!stack.method_31574(expected)) continue;
            // Replace the stack outright, keeping the blended colour.
            loot.set(i, TintData.create(expected, biome, stack.method_7947(),
                    ServerTintStore.get(level).blendAt(pos)));
        }
        return loot;
    }
}
