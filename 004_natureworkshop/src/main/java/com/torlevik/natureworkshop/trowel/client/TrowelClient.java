package com.torlevik.natureworkshop.trowel.client;

import com.torlevik.natureworkshop.trowel.LoweredBlock;
import com.torlevik.natureworkshop.trowel.LoweredBlockEntity;
import com.torlevik.natureworkshop.trowel.Trowel;
import com.torlevik.terrariums.platform.BakedModels;

import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1163;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * Client-side set-up for the lowered block: block tints first, then the placed-model wrapping.
 */
public final class TrowelClient {
    private TrowelClient() {}

    public static void register() {
        colours();
        models();
    }

    /** Wraps the placed (non-inventory) lowered-block models in a LoweredModel. */
    private static void models() {
        BakedModels.modify((id, model) -> {
            if (id.method_12836().equals("natureworkshop") && id.method_12832().equals("lowered_block")
                    && !"inventory".equals(id.method_4740())) return new LoweredModel(model);
            return model;
        });
    }

    private static void colours() {
        // Tint 7000 takes the biome colour at the position; other tints come from
        // the block the lowered block shows.
        ColorProviderRegistry.BLOCK.register((state, level, pos, tintIndex) -> {
            // Without a level or position, as when nothing is placed, tint 7000 falls back to a
            // fixed colour.
            if (tintIndex == 7000) return level != null && pos != null
                    ? class_1163.method_4961(level, pos) : 0x3F76E4;
            // Any other tint needs the lowered block's entity at the position; without it the
            // result is opaque white, which leaves the texture untinted.
            if (level != null && pos != null && level.method_8321(pos) instanceof LoweredBlockEntity be) {
                class_2680 shown = shown(be, pos);
                // Asks the game's block colour registry about the shown state, so the cell tints
                // like the block it displays.
                return class_310.method_1551().method_1505().method_1697(shown, level, pos, tintIndex);
            }
            return 0xFFFFFFFF;
        }, Trowel.LOWERED_BLOCK.get());
    }

    /** The block a lowered cell shows: its heard original, else a predicted one, else its own original. */
    private static class_2680 shown(LoweredBlockEntity be, class_2338 pos) {
        if (be.heard()) return be.original();
        // Predictions are keyed by the packed position and only consulted until the cell is heard.
        LoweredBlock.Predicted echo = LoweredBlock.PREDICTED.get(pos.method_10063());
        return echo != null ? echo.original() : be.original();
    }
}
