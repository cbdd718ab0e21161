package com.torlevik.terrariums.tunnel.client;

import com.torlevik.terrariums.client.render.ModelParts;
import com.torlevik.terrariums.client.render.Sprites;
import com.torlevik.terrariums.tunnel.Shell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

/**
 * Draws a glass arch or dome piece from its {@link Shell}: the curved glass as one quad per pixel
 * column on its outer and inner surface, shaded along the glass's slope and textured along the
 * unrolled arch, and the water held against a wet piece. A flipped piece is drawn upside down.
 * One part is baked per distinct shell.
 */
public final class ShellModel extends DelegateBlockStateModel {
    private static final Identifier WATER = Identifier.withDefaultNamespace("block/water_still");

    private final Map<Shell.Key, BlockStateModelPart> cache = new ConcurrentHashMap<>();

    /** {@code glass} names the panel the piece is made of; its pane texture is the piece model's own. */
    public ShellModel(BlockStateModel original, String glass) {
        // The pane texture is read from the delegate's particle material.
        super(original);
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                             List<BlockStateModelPart> parts) {
        Shell.Key key = Shell.key(level, pos, state);
        // Each distinct shell key is baked once and then reused from the cache.
        parts.add(cache.computeIfAbsent(key, k -> ModelParts.of(build(k), false, delegate.particleMaterial())));
    }

    private List<BakedQuad> build(Shell.Key key) {
        Shell shell = Shell.of(key);
        boolean flip = key.flipped;
        TextureAtlasSprite pane = delegate.particleMaterial().sprite();
        List<BakedQuad> out = new ArrayList<>();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                float[][] c = {{x, z}, {x, z + 1}, {x + 1, z + 1}, {x + 1, z}};
                // A column with no glass height at its centre gets no quads.
                if (shell.surface(x + 0.5f, z + 0.5f) <= 0f) continue;
                float[][] outer = new float[4][], inner = new float[4][], uv = new float[4][], lean = new float[4][];
                for (int i = 0; i < 4; i++) {
                    float cx = c[i][0], cz = c[i][1];
                    // Corners are sampled for the geometry, while the column centre alone decides
                    // skipping and the face normal.
                    outer[i] = point(cx, shell.surface(cx, cz), cz, flip);
                    inner[i] = point(cx, shell.inner(cx, cz), cz, flip);
                    float[] u = shell.unroll(cx, cz);
                    uv[i] = new float[] {wrap(u[0]), wrap(u[1])};
                    float[] n = shell.slope(cx, cz);
                    // Flipping mirrors y, so the slope's y component is negated to match.
                    lean[i] = flip ? new float[] {n[0], -n[1], n[2]} : n;
                }
                float[] n = shell.slope(x + 0.5f, z + 0.5f);
                float[] up = flip ? new float[] {n[0], -n[1], n[2]} : n;
                // The inner surface uses the opposite normal so it faces into the piece.
                float[] down = {-up[0], -up[1], -up[2]};
                out.add(TunnelQuads.quad(outer, up, uv, pane, -1, 0xFFFFFFFF, lean, ChunkSectionLayer.TRANSLUCENT));
                out.add(TunnelQuads.quad(inner, down, uv, pane, -1, 0xFFFFFFFF, ChunkSectionLayer.TRANSLUCENT));
            }
        }
        // Water pressing on a wet piece ends in a surface where no water stands over it.
        if (shell.wet && shell.over() != Shell.WET) {
            TextureAtlasSprite water = Sprites.block(WATER);
            float top = shell.waterTop;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Water is laid only over columns whose glass sits below the water line.
                    if (shell.surface(x + 0.5f, z + 0.5f) >= top) continue;
                    float[][] p = {point(x, top, z, flip), point(x, top, z + 1, flip),
                            point(x + 1, top, z + 1, flip), point(x + 1, top, z, flip)};
                    float[][] uv = {{x, z}, {x, z + 1}, {x + 1, z + 1}, {x + 1, z}};
                    out.add(TunnelQuads.quad(p, new float[] {0, flip ? -1 : 1, 0}, uv, water, 0, 0xFFFFFFFF,
                            ChunkSectionLayer.TRANSLUCENT));
                }
            }
        }
        return out;
    }

    /** A point of the unflipped shell, turned upside down for a flipped piece. */
    private static float[] point(float x, float y, float z, boolean flip) {
        // For example, y = 3 becomes 13 when flipped.
        return new float[] {x, flip ? 16f - y : y, z};
    }

    /** Texture coordinates repeat every block. */
    private static float wrap(float px) {
        // Java's % keeps the sign of the dividend, so negatives are shifted up. For example, -3
        // gives 13 and 20 gives 4.
        float m = px % 16f;
        return m < 0 ? m + 16f : m;
    }
}
