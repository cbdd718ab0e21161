package com.torlevik.terrariums.client.render;

import com.mojang.serialization.MapCodec;
import com.torlevik.terrariums.world.ShapedWater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.AnimationFrame;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

/**
 * Water at a per-position speed. Water is animated by frames, so a speed is the same texture
 * resampled to a longer or shorter loop. This sprite source registers one retimed copy of each
 * vanilla water texture per speed, and {@link #forWater} swaps those sprites into the fluid model.
 */
public final class WaterSpeeds implements SpriteSource {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("terrariums", "water_speeds");
    public static final MapCodec<WaterSpeeds> CODEC = MapCodec.unit(WaterSpeeds::new);

    /** The vanilla textures to make retimed copies of. */
    private static final String[] NAMES = {"water_still", "water_flow"};

    /** Atlas id of the retimed copy of a texture at a given speed. */
    public static Identifier id(String name, int speed) {
        return Identifier.fromNamespaceAndPath("terrariums", "block/" + name + "_speed" + speed);
    }

    /** Vanilla's own sprite when speed is 0 or less, otherwise the retimed copy. */
    public static TextureAtlasSprite sprite(String name, int speed) {
        return Sprites.block(speed <= 0 ? Identifier.withDefaultNamespace("block/" + name) : id(name, speed));
    }

    /** Per original model, its sped-up variants indexed by speed, built on first use. */
    private static final Map<FluidModel, FluidModel[]> SPED = new ConcurrentHashMap<>();

    public static FluidModel forWater(FluidModel model, BlockPos pos, FluidState fluid) {
        // A null model and any fluid that is not water pass through unchanged.
        if (model == null || !fluid.is(FluidTags.WATER)) return model;
        int speed = ShapedWater.speedAt(pos.asLong());
        // Speed 0 and out-of-range speeds keep the original model, so slot 0 of each array is
        // never filled.
        if (speed <= 0 || speed >= ShapedWater.SPEEDS.length) return model;
        // One slot per entry in ShapedWater.SPEEDS, indexed by speed.
        FluidModel[] all = SPED.computeIfAbsent(model, k -> new FluidModel[ShapedWater.SPEEDS.length]);
        FluidModel sped = all[speed];
        if (sped == null) {
            // Everything but the two sprites is carried over from the original model.
            Material.Baked still = model.stillMaterial();
            Material.Baked flowing = model.flowingMaterial();
            sped = new FluidModel(model.layer(),
                    new Material.Baked(sprite("water_still", speed), still.forceTranslucent()),
                    new Material.Baked(sprite("water_flow", speed), flowing.forceTranslucent()),
                    model.overlayMaterial(), model.fluidTintSource(), model.customRenderer());
            all[speed] = sped;
        }
        return sped;
    }

    @Override
    public void run(ResourceManager manager, Output output) {
        for (String name : NAMES) {
            Optional<Resource> found = manager.getResource(
                    Identifier.withDefaultNamespace("textures/block/" + name + ".png"));
            // A texture that cannot be found gets no retimed copies.
            if (found.isEmpty()) continue;
            Resource resource = found.get();
            // Speed 0 is skipped because sprite() uses vanilla's own texture for it.
            for (int speed = 1; speed < ShapedWater.SPEEDS.length; speed++) {
                float factor = ShapedWater.SPEEDS[speed];
                Identifier id = id(name, speed);
                output.add(id, factories -> factories.loadSprite(id, resource,
                        (spriteId, frameSize, image, meta, extra, texture) -> new SpriteContents(
                                spriteId, frameSize, image,
                                Optional.of(retimed(meta.orElse(null), frameSize,
                                        image.getWidth(), image.getHeight(), factor)),
                                extra, texture)));
            }
        }
    }

    @Override
    public MapCodec<WaterSpeeds> codec() {
        return CODEC;
    }

    /**
     * The base animation sampled at {@code factor} times its speed -- the same frames resampled, so
     * the texture is untouched and only the time on each frame changes. The base's own per-frame
     * times are honoured, so a non-uniform animation keeps its shape.
     */
    private static AnimationMetadataSection retimed(
            AnimationMetadataSection base, FrameSize tile, int sheetWidth, int sheetHeight, float factor) {
        int defaultTime = base == null ? 1 : base.defaultFrameTime();
        // This is the number of tiles on the sheet, and at least 1; for example, a 16x512 sheet of
        // 16x16 tiles holds 32.
        int count = Math.max(1, (sheetWidth / tile.width()) * (sheetHeight / tile.height()));

        // The base cycle as (tile index, ticks). Nearest-neighbor sampling, never blended.
        List<int[]> cycle = new ArrayList<>();
        if (base != null && base.frames().isPresent()) {
            for (AnimationFrame frame : base.frames().get()) {
                // Each time is at least 1 tick, so the total is always positive.
                cycle.add(new int[]{frame.index(), Math.max(1, frame.time().orElse(defaultTime))});
            }
        }
        // Without a frame list, every tile of the sheet plays in order.
        if (cycle.isEmpty()) {
            for (int i = 0; i < count; i++) cycle.add(new int[]{i, Math.max(1, defaultTime)});
        }
        int total = 0;
        for (int[] f : cycle) total += f[1];
        // For example, a 64-tick cycle gives 32 output ticks at factor 2 and 128 at factor 0.5.
        int out_ticks = Math.max(1, Math.round(total / factor)); // same tile sequence, rescaled length

        List<AnimationFrame> frames = new ArrayList<>();
        int lastIndex = -1;
        int lastTime = 0;
        for (int k = 0; k < out_ticks; k++) {
            // Position within the source period for this output tick.
            int t = (int) Math.floor(k * factor) % total;
            // t is always below total, so the loop always finds a frame; this value is only the
            // starting one.
            int index = cycle.get(0)[0];
            for (int[] f : cycle) {
                if (t < f[1]) { index = f[0]; break; }
                t -= f[1];
            }
            // Consecutive ticks on the same tile merge into one frame with a summed time.
            if (index == lastIndex) { lastTime++; continue; }
            if (lastIndex >= 0) frames.add(new AnimationFrame(lastIndex, Optional.of(lastTime)));
            lastIndex = index;
            lastTime = 1;
        }
        // out_ticks is at least 1, so a run is always open here and gets flushed.
        frames.add(new AnimationFrame(lastIndex, Optional.of(lastTime)));

        // Every frame carries its own time, so the default frame time of 1 is never used;
        // interpolation follows the base.
        return new AnimationMetadataSection(Optional.of(frames), Optional.of(tile.width()),
                Optional.of(tile.height()), 1, base != null && base.interpolatedFrames());
    }
}
