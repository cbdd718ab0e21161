package com.torlevik.natureworkshop.rock.client;

import com.torlevik.natureworkshop.rock.RockBlockEntity;
import com.torlevik.natureworkshop.rock.RockShapes;
import com.torlevik.natureworkshop.rock.RockShapes.Rock;
import com.torlevik.natureworkshop.rock.Rocks;
import com.torlevik.terrariums.client.render.BlockDraw;
import com.torlevik.terrariums.client.render.ModelParts;
import com.torlevik.terrariums.client.render.QuadKit;
import com.torlevik.terrariums.tunnel.client.TunnelQuads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

/**
 * Builds the rock geometry at runtime from the synced specs and routes it through the normal
 * model pipeline. UVs point at the actual stone texture (a position-based tile offset per face,
 * clamped so faces stay within one texture). Models are memoised per rock list, so a fixed layout
 * is built once and then reused.
 */
public final class RockModel extends DelegateBlockStateModel {

    // Faces of an 8-vertex box, vertex indices of bit (x:0,y:1,z:2): -X, +X, -Y, +Y, -Z, +Z.
    private static final int[][] FACES = {
            {0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 2, 3, 1}, {4, 6, 7, 5}};
    /**
     * Outward normals in the same face order as FACES. They are unrotated here and turned by the
     * rock's yaw when each quad is built.
     */
    private static final float[][] NORMALS = {
            {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

    /**
     * One built part per distinct rock list, keyed by the list's equality, so equal layouts at
     * different positions share a part.
     */
    private final Map<List<Rock>, BlockStateModelPart> made = new ConcurrentHashMap<>();

    public RockModel(BlockStateModel original) {
        super(original);
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                             List<BlockStateModelPart> out) {
        // Without model data, or with an empty list, no parts are added and the block draws
        // nothing here.
        List<Rock> rocks = level.getModelData(pos).get(RockBlockEntity.ROCKS);
        if (rocks == null || rocks.isEmpty()) return;

        // Bounds the memo: past 4096 layouts it is dropped whole, and later calls rebuild on
        // demand.
        if (made.size() > 4096) made.clear();
        out.add(made.computeIfAbsent(rocks, r -> ModelParts.of(build(r), false, delegate.particleMaterial())));
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        // Item form, no per-placement layout, so no rocks.
    }

    /** Quads for the given rocks. */
    public static List<BakedQuad> quads(List<Rock> rocks) {
        return build(rocks);
    }

    private static List<BakedQuad> build(List<Rock> rocks) {
        List<BakedQuad> out = new ArrayList<>();
        for (Rock r : rocks) {
            TextureAtlasSprite base = BlockDraw.model(Rocks.stoneBlock(r.stone()).defaultBlockState())
                    .particleMaterial().sprite();
            double rad = Math.toRadians(r.yaw());
            float c = (float) Math.cos(rad), s = (float) Math.sin(rad);

            for (float[][] box : RockShapes.boxes(r)) {
                // Box corners are indexed by bits (x:1, y:2, z:4), so corner 0 against 1, 2 and 4
                // gives width, height and depth even after yaw rotation.
                float w = dist(box[0], box[1]);
                float h = dist(box[0], box[2]);
                float d = dist(box[0], box[4]);
                for (int face = 0; face < 6; face++) {
                    // Skip the bottom face of a box resting on the ground, it is never seen.
                    if (face == 2 && box[0][1] < r.y() + 0.02f && r.y() < 0.02f) continue;

                    int[] idx = FACES[face];
                    float[][] fv = {box[idx[0]], box[idx[1]], box[idx[2]], box[idx[3]]};
                    float[] n0 = NORMALS[face];
                    // Rotates the normal about Y. With yaw 90, c=0 and s=1, so +X (1,0,0) becomes
                    // (0,0,1).
                    float[] n = {n0[0] * c - n0[2] * s, n0[1], n0[0] * s + n0[2] * c};

                    // In-plane face extents, and a per-face offset into the stone texture so
                    // adjacent rocks show different tiles, clamped so faces up to 16 pixels wide
                    // stay within one copy of the texture.
                    float fw = face < 2 ? d : w;   // E/W faces span Z
                    float fh = face == 2 || face == 3 ? d : h; // top/bottom span Z
                    // floorMod keeps negative positions in 0..15. With x=2.5 on face 1,
                    // (int)(7.5+5)=12, so u=12.
                    float u = Math.floorMod((int) (r.x() * 3f + face * 5), 16);
                    float v = Math.floorMod((int) (r.z() * 5f + face * 3), 16);
                    // Pulls the offset back so the face ends at the texture edge. With u=12 and
                    // fw=6, u becomes 10. A face wider than 16 gets 0.
                    u = Math.min(u, Math.max(0f, 16f - fw));
                    v = Math.min(v, Math.max(0f, 16f - fh));

                    float[][] uv = faceUv(face, u, v, fw, fh);
                    out.add(TunnelQuads.quad(fv, n, uv, base, -1, -1, QuadKit.layerOf(base)));
                }
            }
        }
        return out;
    }

    private static float[][] faceUv(int face, float u, float v, float w, float h) {
        // Faces over 16 are capped at one full copy of the texture instead of running past it.
        w = Math.min(w, 16f);
        h = Math.min(h, 16f);
        // Top/bottom faces map their corners in one winding; side faces start at the lower edge.
        if (face == 2 || face == 3)
            return new float[][] {{u, v}, {u + w, v}, {u + w, v + h}, {u, v + h}};
        return new float[][] {{u, v + h}, {u, v}, {u + w, v}, {u + w, v + h}};
    }

    private static float dist(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
