/*
 * Client hooks for lowered blocks. After baking, every block state of the lowered block gets its
 * model wrapped in a LoweredModel. Tint sources are registered so that tint indices below
 * WATER_TINT follow the block the cell shows, while WATER_TINT takes the biome water colour. shown
 * picks that block from the block entity and the prediction cache.
 */
package com.torlevik.natureworkshop.trowel.client;

import com.torlevik.natureworkshop.trowel.LoweredBlock;
import com.torlevik.natureworkshop.trowel.LoweredBlockEntity;
import com.torlevik.natureworkshop.trowel.Trowel;
import com.torlevik.terrariums.client.render.BlockDraw;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Registered on the physical client only, since both handlers concern models and colours.
 */
@EventBusSubscriber(modid = "natureworkshop", value = Dist.CLIENT)
public final class TrowelClient {
    private TrowelClient() {}

    /** Wraps the placed lowered-block models in a LoweredModel. */
    @SubscribeEvent
    public static void models(ModelEvent.ModifyBakingResult event) {
        // Keyed by identity, so states that share one baked model also share one wrapper.
        Map<BlockStateModel, BlockStateModel> wrapped = new IdentityHashMap<>();
        for (Map.Entry<BlockState, BlockStateModel> e : event.getBakingResult().blockStateModels().entrySet()) {
            // Only states of the lowered block are replaced; every other block keeps its baked
            // model.
            if (e.getKey().is(Trowel.LOWERED_BLOCK.get()))
                e.setValue(wrapped.computeIfAbsent(e.getValue(), LoweredModel::new));
        }
    }

    @SubscribeEvent
    public static void colours(RegisterColorHandlersEvent.BlockTintSources event) {
        // The water tint takes the biome colour at the position; the tints below it come from
        // the block the lowered block shows.
        List<BlockTintSource> layers = new ArrayList<>();
        // List position is the tint index, so indices 0..3 are Shown layers and index WATER_TINT
        // is Water.
        for (int i = 0; i < LoweredModel.WATER_TINT; i++) layers.add(new Shown(i));
        layers.add(new Water());
        event.register(layers, Trowel.LOWERED_BLOCK.get());
    }

    /** One tint layer of the shown block. */
    private record Shown(int tintIndex) implements BlockTintSource {
        @Override
        public int color(BlockState state) {
            // Without a position there is no shown block to ask, so the quad keeps its texture
            // colour.
            return 0xFFFFFFFF;
        }

        @Override
        public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
            // Without a lowered block entity at the position, the layer stays untinted.
            if (level.getBlockEntity(pos) instanceof LoweredBlockEntity be) {
                BlockState shown = shown(be, pos);
                return BlockDraw.tint(shown, level, pos, tintIndex);
            }
            return 0xFFFFFFFF;
        }
    }

    /** The puddle's water. */
    private record Water() implements BlockTintSource {
        @Override
        public int color(BlockState state) {
            // Fixed colour used where no level is available.
            return 0x3F76E4;
        }

        @Override
        public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
            return BiomeColors.getAverageWaterColor(level, pos);
        }
    }

    /** The block a lowered cell shows: its heard original, else a predicted one, else its own original. */
    private static BlockState shown(LoweredBlockEntity be, BlockPos pos) {
        // A state the server has confirmed wins over a local prediction. When neither applies, the
        // entity's unconfirmed original is used.
        if (be.heard()) return be.original();
        LoweredBlock.Predicted echo = LoweredBlock.PREDICTED.get(pos.asLong());
        return echo != null ? echo.original() : be.original();
    }
}
