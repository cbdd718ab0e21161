/*
 * Puts the bat_crevice and bird_perch blocks into the cutout render layer, looking each one up by
 * name in the mod's namespace.
 */
package com.torlevik.natureworkshop.client;

import com.torlevik.natureworkshop.NatureWorkshop;

import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Blocks drawn in a cutout layer. */
public final class RenderLayers {

    private RenderLayers() {
    }

    public static void register() {
        cutout("bat_crevice");
        cutout("bird_perch");
    }

    private static void cutout(String block) {
        class_2960 id = new class_2960(NatureWorkshop.MODID, block);
        // The lookup yields an Optional, so a name with no registered block is skipped instead of
        // failing.
        class_7923.field_41175.method_17966(id).ifPresent(
                b -> BlockRenderLayerMap.INSTANCE.putBlock(b, class_1921.method_23579()));
    }
}
