/*
 * Draws a tree's blocks from two parallel arrays, relative positions and states, either from a
 * per-key cached face list (drawPlain) or rebuilt on every call with level-aware tint and alpha
 * (draw). Both paths build a position-to-state map from the same arrays and use hidden() to drop
 * faces against a neighbour. Each block is visited for the direction-less quads (side -1) and then
 * for the six sides. The random source is reseeded with the same fixed seed before each side, so
 * both paths pick the same quads. Tint colours are unpacked from a packed RGB int into 0..1
 * floats.
 */
package com.torlevik.natureworkshop.tree.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.natureworkshop.client.Quads;
import com.torlevik.terrariums.client.render.BlockDraw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

final class TreeMesh {

    private TreeMesh() {}

    private static final Direction[] SIDES = Direction.values();

    /** One baked quad with its block offset and tint colour. */
    private record Face(int x, int y, int z, BakedQuad quad, float r, float g, float b) {}

    /** Each tree's flattened faces, cached per key for the plain pass. */
    private static final Map<Object, List<Face>> PAPER = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Renders a tree from its cached face list, fully opaque, with tint colours computed without a
     * level and the given packed light.
     */
    static void drawPlain(Object key, PoseStack pose, VertexConsumer out,
                          BlockPos[] at, BlockState[] states, int light) {
        // Faces are computed once per key; only the translation and the light are applied per call.
        List<Face> faces = PAPER.computeIfAbsent(key, k -> faces(at, states));
        // lx starts at Integer.MIN_VALUE to mean that no translation has been pushed yet; ly and
        // lz are only compared once lx holds a real offset.
        int lx = Integer.MIN_VALUE, ly = 0, lz = 0;
        PoseStack.Pose last = pose.last();
        for (Face f : faces) {
            // faces() appends all quads of one block in a row, so a new push happens only when the
            // block offset changes, not once per quad.
            if (f.x != lx || f.y != ly || f.z != lz) {
                // Pops the previous block's translation before pushing the next, so the stack is
                // never more than one level above the caller's.
                if (lx != Integer.MIN_VALUE) pose.popPose();
                pose.pushPose();
                pose.translate(f.x, f.y, f.z);
                last = pose.last();
                lx = f.x;
                ly = f.y;
                lz = f.z;
            }
            out.putBakedQuad(last, f.quad, Quads.instance(f.r, f.g, f.b, 1f, light, OverlayTexture.NO_OVERLAY));
        }
        // Balances the last push; with an empty face list nothing was pushed and the caller's pose
        // stack is left as it was.
        if (lx != Integer.MIN_VALUE) pose.popPose();
    }

    /**
     * Builds the flattened, already culled face list that drawPlain caches; the tint is resolved
     * here once, with no level, so later calls only add translation and light.
     */
    private static List<Face> faces(BlockPos[] at, BlockState[] states) {
        // If a position appears twice, the later state wins in this map, and neighbour culling
        // uses that state.
        Map<BlockPos, BlockState> by = new HashMap<>();
        for (int i = 0; i < at.length; i++) by.put(at[i], states[i]);

        Minecraft.getInstance();
        RandomSource random = RandomSource.create();
        List<Face> out = new ArrayList<>();
        for (int i = 0; i < at.length; i++) {
            BlockState state = states[i];
            if (state.isAir()) continue;
            BlockStateModel model = BlockDraw.model(state);
            for (int s = -1; s < SIDES.length; s++) {
                Direction side = s < 0 ? null : SIDES[s];
                // Neighbours are looked up in the same relative coordinates; a position missing
                // from the arrays gives null, and that face is kept.
                if (side != null && hidden(state, by.get(at[i].relative(side)))) continue;
                // Reseeding per side makes the model return the same quads on every build and
                // matches what draw picks.
                random.setSeed(42L);
                for (BakedQuad quad : BlockDraw.quads(model, side, random)) {
                    float r = 1f, g = 1f, b = 1f;
                    if (quad.materialInfo().tintIndex() >= 0) {
                        // With a null level and a null position the colour depends only on the
                        // state and the tint index.
                        int c = BlockDraw.tint(state, null, null, quad.materialInfo().tintIndex());
                        // For example, c = 0x48B518 gives r = 0x48 / 255 = 72 / 255 ≈ 0.28, g =
                        // 181 / 255 ≈ 0.71 and b = 24 / 255 ≈ 0.09.
                        r = ((c >> 16) & 0xFF) / 255f;
                        g = ((c >> 8) & 0xFF) / 255f;
                        b = (c & 0xFF) / 255f;
                    }
                    out.add(new Face(at[i].getX(), at[i].getY(), at[i].getZ(), quad, r, g, b));
                }
            }
        }
        return out;
    }

    /**
     * Renders the tree again on every call, with no cache, so tint can follow the level, and
     * applies the given alpha to every quad.
     */
    static void draw(PoseStack pose, VertexConsumer out,
                     BlockPos[] at, BlockState[] states,
                     @Nullable BlockAndTintGetter level, BlockPos origin,
                     int light, float alpha) {
        Map<BlockPos, BlockState> by = new HashMap<>();
        for (int i = 0; i < at.length; i++) by.put(at[i], states[i]);

        Minecraft.getInstance();
        RandomSource random = RandomSource.create();
        for (int i = 0; i < at.length; i++) {
            BlockState state = states[i];
            if (state.isAir()) continue;
            BlockStateModel model = BlockDraw.model(state);
            // origin plus the relative offset gives the world position, used only to look up the
            // tint.
            BlockPos world = origin.offset(at[i]);
            // Each non-air block gets its own push and pop, so the translation never leaks into
            // the next block.
            pose.pushPose();
            pose.translate(at[i].getX(), at[i].getY(), at[i].getZ());
            PoseStack.Pose last = pose.last();
            // side -1 is the quads that face no block (crosses, foliage)
            for (int s = -1; s < SIDES.length; s++) {
                Direction side = s < 0 ? null : SIDES[s];
                if (side != null && hidden(state, by.get(at[i].relative(side)))) continue;
                random.setSeed(42L);
                for (BakedQuad quad : BlockDraw.quads(model, side, random)) {
                    // untinted quads stay white
                    float r = 1f, g = 1f, b = 1f;
                    if (quad.materialInfo().tintIndex() >= 0) {
                        // Without a level the world position is not passed, so the tint falls back
                        // to the same state-only colour as in faces().
                        int c = BlockDraw.tint(state, level, level == null ? null : world, quad.materialInfo().tintIndex());
                        r = ((c >> 16) & 0xFF) / 255f;
                        g = ((c >> 8) & 0xFF) / 255f;
                        b = (c & 0xFF) / 255f;
                    }
                    out.putBakedQuad(last, quad, Quads.instance(r, g, b, alpha, light, OverlayTexture.NO_OVERLAY));
                }
            }
            pose.popPose();
        }
    }

    /**
     * A face is skipped when its neighbour is the same block or a solid-rendering block; faces next
     * to air or to nothing are kept.
     */
    private static boolean hidden(BlockState self, @Nullable BlockState next) {
        if (next == null || next.isAir()) return false;
        if (next.getBlock() == self.getBlock()) return true;
        return next.isSolidRender();
    }
}
