package com.torlevik.biomepalette.net;

import com.torlevik.biomepalette.BPConfig;
import com.torlevik.biomepalette.item.BiomePaintItem;
import com.torlevik.biomepalette.item.PaintToolData;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7924;

/**
 * Applies the selected paint settings from a packet onto the wielded item.
 *
 * <p>Server-authoritative: the held item is re-checked (a packet can be sent while holding
 * anything), the biome is checked against the loaded registry, and radius/target/blend are
 * range-checked; out-of-range settings are ignored.
 */
public final class PaintToolSettings {

    private PaintToolSettings() {
    }

    /** Applies the settings with blend mode 0. */
    public static void apply(class_3222 player, boolean offhand, int slot, class_2960 biome,
                             int radius, int target) {
        // Blend mode 0 is also what the codec uses for blocks with no stored blend.
        apply(player, offhand, slot, biome, radius, target, 0);
    }

    public static void apply(class_3222 player, boolean offhand, int slot, class_2960 biome,
                             int radius, int target, int blend) {
        // Rejected packets change nothing; every check below returns before the stack is touched.
        if (player.method_7325() || slot != player.method_31548().field_7545) {
            return;
        }
        class_1799 stack = player.method_5998(offhand ? class_1268.field_5810 : class_1268.field_5808);
        if (!(stack.method_7909() instanceof BiomePaintItem tool)) {
            return;
        }
        // A null biome skips the registry check and is stored as is.
        if (biome != null && !player.method_51469().method_30349()
                .method_30530(class_7924.field_41236)
                .method_10250(biome)) {
            return;
        }
        // Range checks run before clamping, so a radius of 9 is dropped rather than reduced; one
        // bad field discards the whole update.
        if (blend < 0 || blend > 2 || radius < 0 || radius > 8 || target < 0 || target > 2) {
            return;
        }
        // Area tools keep a radius of at least 2, capped by the server's max paint radius,
        // and their target; other tools store 0 for both.
        int effectiveRadius = tool.isArea() ? Math.max(2, Math.min(radius, BPConfig.CONFIG.maxPaintRadius.get())) : 0;
        // Example: area tool, radius 1 becomes 2; radius 8 with a max of 5 becomes 5; a configured
        // max below 2 still yields 2.
        new PaintToolData(biome, effectiveRadius, tool.isArea() ? target : 0, blend).save(stack);
        player.field_7498.method_7623();
    }
}
