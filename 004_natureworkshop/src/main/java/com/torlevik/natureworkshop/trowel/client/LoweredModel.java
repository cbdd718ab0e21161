/*
 * Renders a lowered block as the model of the block it replaced, clipped to that block's trims,
 * and adds water geometry when the block is a puddle. getModelData gathers everything per position
 * into ModelData: the original state, the trims, how high each horizontal neighbour covers (SOLID
 * and WET), and for puddles the NEAR flags and the LOOK value. getRenderTypes, getParticleIcon and
 * getQuads read only that data back. In getQuads each original quad goes through cut, and for
 * puddles waterQuads adds a surface from puddle and spill boxes from fall, all assembled with
 * boxFace and waterQuad.
 */
package com.torlevik.natureworkshop.trowel.client;

import com.torlevik.natureworkshop.trowel.LoweredBlock;
import com.torlevik.natureworkshop.trowel.LoweredBlockEntity;
import com.torlevik.terrariums.client.render.WaterSpeeds;
import com.torlevik.terrariums.platform.BakedModelWrapper;
import com.torlevik.terrariums.platform.ChunkRenderTypeSet;
import com.torlevik.terrariums.platform.ModelData;
import com.torlevik.terrariums.platform.ModelProperty;
import com.torlevik.terrariums.platform.Models;
import com.torlevik.terrariums.world.ShapedWater;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_777;

import org.jetbrains.annotations.Nullable;

/**
 * Baked model for lowered blocks: draws the original block's quads cut to the trims, and for puddles
 * adds water quads for the surface and the exposed sides.
 */
public final class LoweredModel extends BakedModelWrapper<class_1087> {
    /**
     * The state whose model is drawn; when absent, originalIn falls back to the default state of
     * class_2246.field_10566.
     */
    public static final ModelProperty<class_2680> ORIGINAL = new ModelProperty<>();
    /**
     * Packed trims, decoded with LoweredBlock.trimOf; when absent, trimsIn derives them from the
     * block state through LoweredBlock.legacyTrims.
     */
    public static final ModelProperty<Integer> TRIMS = new ModelProperty<>();
    /** Heights in sixteenths that the neighbours cover on each side, five bits per side in AROUND order */
    public static final ModelProperty<Integer> SOLID = new ModelProperty<>();
    /** Like SOLID, but water in the neighbours counts as well */
    public static final ModelProperty<Integer> WET = new ModelProperty<>();
    /** Neighbour flags: bits 0-5 puddles, bits 6-11 sturdy faces toward this block, 0x1000 water below */
    public static final ModelProperty<Integer> NEAR = new ModelProperty<>();
    /** The packed shaped-water state at this position */
    public static final ModelProperty<Integer> LOOK = new ModelProperty<>();

    /** Horizontal sides in the order used for packing per-side values */
    private static final net.minecraft.class_2350[] AROUND = {
            net.minecraft.class_2350.field_11043,
            net.minecraft.class_2350.field_11035,
            net.minecraft.class_2350.field_11039,
            net.minecraft.class_2350.field_11034
    };
    /**
     * Tint index carried by every water quad; waterQuad writes the literal 7000, so the two values
     * have to change together.
     */
    public static final int WATER_TINT = 7000;

    /**
     * The wrapped model only serves states that are not LoweredBlock and the particle icon when no
     * ORIGINAL is stored.
     */
    public LoweredModel(class_1087 placeholder) {
        super(placeholder);
    }

    private static class_1087 modelOf(class_2680 state) {
        return class_310.method_1551().method_1541().method_3349(state);
    }

    /**
     * Never returns null, so every quad and render-type query has some model to draw even before
     * the original is known.
     */
    private static class_2680 originalIn(ModelData data) {
        class_2680 original = data.get(ORIGINAL);
        return original == null ? class_2246.field_10566.method_9564() : original;
    }

    private static int trimsIn(ModelData data, class_2680 state) {
        Integer trims = data.get(TRIMS);
        return trims == null ? LoweredBlock.legacyTrims(state) : trims;
    }

    /**
     * Fills the data read back by the other methods; derive keeps whatever the incoming data
     * already held.
     */
    public ModelData getModelData(class_1920 level, class_2338 pos, class_2680 state, ModelData data) {
        ModelData.Builder out = data.derive();
        class_2680 original = null;
        if (level.method_8321(pos) instanceof LoweredBlockEntity be) {
            // Until the block entity has heard its original, a predicted entry keyed by the packed
            // position is used instead; with neither, ORIGINAL stays unset.
            if (be.heard()) {
                original = be.original();
            } else {
                LoweredBlock.Predicted guess = LoweredBlock.PREDICTED.get(pos.method_10063());
                if (guess != null) original = guess.original();
            }
        }
        if (original != null) out.with(ORIGINAL, original);
        // Trims are always stored, so getQuads does not have to fall back to the legacy trims for
        // positions that pass through here.
        out.with(TRIMS, LoweredBlock.trimsAt(level, pos, state));
        int solid = 0;
        int wet = 0;
        // Each side gets five bits, enough for 0 to 16; a neighbour at AROUND index 2 covering the
        // full 16 adds 16 << 10 = 16384. Each neighbour is asked about its face that points back
        // at this block.
        for (int i = 0; i < 4; i++) {
            class_2338 next = pos.method_10093(AROUND[i]);
            solid |= hides(level, next, AROUND[i].method_10153(), false) << (i * 5);
            wet |= hides(level, next, AROUND[i].method_10153(), true) << (i * 5);
        }
        out.with(SOLID, solid).with(WET, wet);
        // NEAR and LOOK matter only to the water quads, so they are computed only for puddles.
        if (puddle(state)) {
            int near = 0;
            for (net.minecraft.class_2350 d : net.minecraft.class_2350.values()) {
                class_2338 next = pos.method_10093(d);
                class_2680 there = level.method_8320(next);
                // Bits 0 to 5 use the direction's index; bits 6 to 11 mark a sturdy neighbour face
                // toward this block; bit 12 (0x1000) marks water in the block below.
                if (LoweredBlock.isPuddle(there)) near |= 1 << d.method_10146();
                if (there.method_26206(level, next, d.method_10153())) near |= 1 << (6 + d.method_10146());
                if (d == net.minecraft.class_2350.field_11033
                        && level.method_8316(next).method_15767(net.minecraft.class_3486.field_15517)) {
                    near |= 0x1000;
                }
            }
            out.with(NEAR, near);
            // A GhostLevel answers from its own shaped water, any other level from
            // ShapedWater.VIEW; a missing value is stored as 0.
            Integer look = level instanceof com.torlevik.terrariums.client.render.GhostLevel ghost
                    ? ghost.shapedAt(pos)
                    : com.torlevik.terrariums.world.ShapedWater.VIEW.get(pos.method_10063());
            out.with(LOOK, look == null ? 0 : look);
        }
        return out.build();
    }

    /** Sixteenths of height a neighbour covers on the given face; with water, its fluid counts too */
    private static int hides(class_1920 level, class_2338 pos, net.minecraft.class_2350 face, boolean water) {
        // For a lowered neighbour the answer depends on its trims, not on its state's shape.
        class_2680 there = level.method_8320(pos);
        if (there.method_26204() instanceof LoweredBlock) {
            int trims = LoweredBlock.trimsAt(level, pos, there);
            // A neighbour trimmed at the bottom covers nothing from the ground up, so it hides
            // nothing.
            if (LoweredBlock.trimOf(trims, net.minecraft.class_2350.field_11033) > 0) return 0;
            // In the wet pass a puddle neighbour covers up to its water level, rounded up; a level
            // of 9.5 counts as 10.
            if (water && LoweredBlock.isPuddle(there)) {
                return (int) java.lang.Math.ceil(LoweredBlock.waterLevel(there, trims));
            }
            // A neighbour trimmed on the shared face or on any side across it is treated as
            // covering nothing; trims on the face's own axis are skipped by the check below.
            if (LoweredBlock.trimOf(trims, face) > 0) return 0;
            for (net.minecraft.class_2350 across : net.minecraft.class_2350.class_2353.field_11062) {
                if (across.method_10166() == face.method_10166()) continue;
                if (LoweredBlock.trimOf(trims, across) > 0) return 0;
            }
            // Otherwise it covers its full height minus the dug top, for example 16 - 4 = 12 for a
            // top trimmed by 4.
            return 16 - LoweredBlock.trimOf(trims, net.minecraft.class_2350.field_11036);
        }
        // A sturdy face covers the full sixteen.
        if (there.method_26206(level, pos, face)) return 16;
        if (water && level.method_8316(pos).method_15767(net.minecraft.class_3486.field_15517)) {
            // The fluid value is scaled to sixteenths and truncated, so 0.9 gives 14.
            return (int) (level.method_8316(pos).method_15763(level, pos) * 16.0f);
        }
        return 0;
    }

    /**
     * Uses the original block's layers, queried with empty data; puddles also get the layer the
     * water quads are drawn in.
     */
    public ChunkRenderTypeSet getRenderTypes(class_2680 state, class_5819 rand, ModelData data) {
        class_2680 original = originalIn(data);
        ChunkRenderTypeSet own = Models.renderTypes(modelOf(original), original, rand, ModelData.EMPTY);
        return puddle(state)
                ? ChunkRenderTypeSet.union(own, ChunkRenderTypeSet.of(net.minecraft.class_1921.method_23583()))
                : own;
    }

    private static boolean puddle(@Nullable class_2680 state) {
        return state != null && LoweredBlock.isPuddle(state);
    }

    @Override
    public net.minecraft.class_1058 getParticleIcon(ModelData data) {
        // Falls back to the wrapped model only when no original is stored, unlike originalIn.
        class_2680 original = data.get(ORIGINAL);
        return original == null ? super.getParticleIcon(data) : modelOf(original).method_4711();
    }

    @Override
    public List<net.minecraft.class_777> getQuads(@Nullable class_2680 state, @Nullable net.minecraft.class_2350 side,
                                                   class_5819 rand, ModelData data, @Nullable net.minecraft.class_1921 renderType) {
        // Only states of LoweredBlock are reshaped; everything else is passed to the wrapped model
        // unchanged.
        if (state == null || !(state.method_26204() instanceof LoweredBlock)) {
            return super.getQuads(state, side, rand, data, renderType);
        }
        int trims = trimsIn(data, state);
        // A trimmed face no longer lies on the block boundary, so it must not be culled with that
        // side; its quads are drawn with the unculled set below instead.
        if (side != null && LoweredBlock.trimOf(trims, side) > 0) return List.of();

        class_2680 original = originalIn(data);
        class_1087 model = modelOf(original);
        // Water joins only the unculled request, and only for the water layer or a request with no
        // layer.
        boolean water = puddle(state) && side == null
                && (renderType == null || renderType == net.minecraft.class_1921.method_23583());

        // When the original model has no quads in the water layer, that pass returns just the
        // water quads (or nothing for culled sides); the fixed seed keeps this check the same on
        // every call.
        if (renderType == net.minecraft.class_1921.method_23583() && puddle(state)
                && !Models.renderTypes(model, original, class_5819.method_43049(42L), ModelData.EMPTY)
                .contains(net.minecraft.class_1921.method_23583())) {
            return water ? waterQuads(state, data, trims) : List.of();
        }

        // With a dug top, side faces start above what the neighbours already cover
        Integer solid = LoweredBlock.trimOf(trims, net.minecraft.class_2350.field_11036) > 0
                ? data.get(SOLID) : null;
        // One seed is drawn and a fresh random is made from it for every face, so any random model
        // choice comes out the same in all of the calls below.
        long pick = rand.method_43055();
        List<net.minecraft.class_777> out = new java.util.ArrayList<>();
        // The unculled request also collects the quads of every trimmed face, which cut moves
        // inward to the trimmed boundary.
        if (side == null) {
            for (net.minecraft.class_777 q : Models.quads(model, original, null, class_5819.method_43049(pick), ModelData.EMPTY, renderType))
                add(out, cut(q, trims, solid));
            for (net.minecraft.class_2350 face : net.minecraft.class_2350.values()) {
                if (LoweredBlock.trimOf(trims, face) == 0) continue;
                for (net.minecraft.class_777 q : Models.quads(model, original, face, class_5819.method_43049(pick), ModelData.EMPTY, renderType))
                    add(out, cut(q, trims, solid));
            }
        } else {
            for (net.minecraft.class_777 q : Models.quads(model, original, side, class_5819.method_43049(pick), ModelData.EMPTY, renderType))
                add(out, cut(q, trims, solid));
        }
        // Water quads are added after the block quads.
        if (water) out.addAll(waterQuads(state, data, trims));
        return out;
    }

    /** Unpacks the five-bit value stored for a side */
    private static int around(@Nullable Integer packed, net.minecraft.class_2350 dir) {
        // For example, with 12 stored at AROUND index 1, (packed >> 5) & 0x1F gives 12; null data
        // or a vertical direction gives 0.
        if (packed == null) return 0;
        for (int i = 0; i < 4; i++) if (AROUND[i] == dir) return (packed >> (i * 5)) & 0x1F;
        return 0;
    }

    private static net.minecraft.class_1058 water(String name) {
        return class_310.method_1551().method_1554().method_24153(net.minecraft.class_1723.field_21668)
                .method_4608(new class_2960("minecraft", "block/" + name));
    }

    /** Maps block coordinates 0..1 onto a sprite's UVs */
    private static float su(net.minecraft.class_1058 sprite, float u) {
        // Sprite coordinates are read in sixteenths, so block coordinate 0.5 becomes 8.
        return sprite.method_4580(u * 16.0f);
    }

    private static float sv(net.minecraft.class_1058 sprite, float v) {
        return sprite.method_4570(v * 16.0f);
    }

    /**
     * Returns the trimmed box as x0, y0, z0, x1, y1, z1 in block units; a top trimmed by 4 gives
     * y1 = 1 - 4/16 = 0.75.
     */
    private static float[] box(int trims) {
        return new float[] {
                LoweredBlock.trimOf(trims, net.minecraft.class_2350.field_11039) / 16.0f,
                LoweredBlock.trimOf(trims, net.minecraft.class_2350.field_11033) / 16.0f,
                LoweredBlock.trimOf(trims, net.minecraft.class_2350.field_11043) / 16.0f,
                1.0f - LoweredBlock.trimOf(trims, net.minecraft.class_2350.field_11034) / 16.0f,
                1.0f - LoweredBlock.trimOf(trims, net.minecraft.class_2350.field_11036) / 16.0f,
                1.0f - LoweredBlock.trimOf(trims, net.minecraft.class_2350.field_11035) / 16.0f,
        };
    }

    /**
     * Both water sprites follow the speed packed in LOOK, which is 0 when LOOK is absent.
     */
    static List<class_777> waterQuads(class_2680 state, ModelData data, int trims) {
        List<class_777> out = new ArrayList<>(12);
        Integer look = data.get(LOOK);
        int speed = look == null ? 0 : ShapedWater.speedOf(look);
        class_1058 still = WaterSpeeds.sprite("water_still", speed);
        class_1058 flowing = WaterSpeeds.sprite("water_flow", speed);
        float[] b = box(trims);
        int near = data.get(NEAR) == null ? 0 : data.get(NEAR);
        Integer wet = data.get(WET);
        // A surface exists only where the top has been dug out to hold water.
        if (LoweredBlock.trimOf(trims, class_2350.field_11036) > 0) {
            puddle(out, state, data, b, look, still, flowing);
        }
        // Every trimmed horizontal side gets a spill box that reaches up to this water level.
        float level = LoweredBlock.waterLevel(state, trims) / 16.0f;
        for (class_2350 side : AROUND) {
            if (LoweredBlock.trimOf(trims, side) > 0) {
                fall(out, side, b, trims, level, near, wet, still, flowing);
            }
        }
        return out;
    }

    /** The puddle surface, still or flowing along the shaped water, and its sides above the neighbours' cover */
    private static void puddle(List<class_777> out, class_2680 state, ModelData data, float[] b, @Nullable Integer look,
                               class_1058 still, class_1058 flowing) {
        // The floor of the puddle is the top of the trimmed box, and its surface sits at puddleTop
        // in sixteenths.
        float floor = b[4];
        float top = LoweredBlock.puddleTop(state, trimsIn(data, state)) / 16.0f;
        class_243 flow = look == null ? class_243.field_1353 : ShapedWater.flow(look);
        class_1058 face;
        float[][] uv;
        // Without horizontal flow the whole still sprite covers the surface.
        if (flow.field_1352 == 0.0 && flow.field_1350 == 0.0) {
            face = still;
            uv = new float[][] {{su(still, 0.0f), sv(still, 0.0f)}, {su(still, 0.0f), sv(still, 1.0f)},
                    {su(still, 1.0f), sv(still, 1.0f)}, {su(still, 1.0f), sv(still, 0.0f)}};
        } else {
            face = flowing;
            // Rotate the flowing texture to point along the flow
            float angle = (float) class_3532.method_15349(flow.field_1350, flow.field_1352) - 1.5707964f;
            // The quarter factor makes the rotated square half the sprite wide around its centre;
            // at an angle of 0, s = 0 and c = 0.25, which gives UVs 0.25 and 0.75 at the corners.
            float s = class_3532.method_15374(angle) * 0.25f;
            float c = class_3532.method_15362(angle) * 0.25f;
            uv = new float[][] {{su(flowing, 0.5f - c - s), sv(flowing, 0.5f - c + s)},
                    {su(flowing, 0.5f - c + s), sv(flowing, 0.5f + c + s)},
                    {su(flowing, 0.5f + c + s), sv(flowing, 0.5f + c - s)},
                    {su(flowing, 0.5f + c - s), sv(flowing, 0.5f - c - s)}};
        }
        out.add(waterQuad(face, class_2350.field_11036,
                boxFace(class_2350.field_11036, b[0], top, b[2], b[3], top, b[5]), uv));
        Integer wet = data.get(WET);
        int trims = trimsIn(data, state);
        for (class_2350 dir : AROUND) {
            // On a trimmed side the water wall goes down to the floor, because fall draws the
            // spill below it; on any other side it starts at the neighbour's wet cover.
            float bottom = LoweredBlock.trimOf(trims, dir) > 0 ? floor : Math.max(floor, around(wet, dir) / 16.0f);
            // With a floor of 0.75, a top of 0.875 and a neighbour wet to 14, the bottom reaches
            // 0.875 and no wall is drawn.
            if (!(bottom >= top - 0.0001f)) {
                float[][] corners = boxFace(dir, b[0], bottom, b[2], b[3], top, b[5]);
                out.add(waterQuad(flowing, dir, corners, sideUv(flowing, dir, corners)));
            }
        }
    }

    /** Water spilling out through a trimmed side, drawn as a box in the cut-away part */
    private static void fall(List<class_777> out, class_2350 side, float[] b, int trims, float level, int near,
                             @Nullable Integer wet, class_1058 still, class_1058 flowing) {
        // A puddle above feeds the column, so the spill runs to the top of the block and gets no
        // top face.
        boolean fed = (near >> class_2350.field_11036.method_10146() & 1) != 0;
        float x0 = 0.0f;
        float x1 = 1.0f;
        float z0 = 0.0f;
        float z1 = 1.0f;
        float y0 = 0.0f;
        float y1 = fed ? 1.0f : level;
        boolean northCut = LoweredBlock.trimOf(trims, class_2350.field_11043) > 0;
        boolean southCut = LoweredBlock.trimOf(trims, class_2350.field_11035) > 0;
        // The spill fills the part cut away on that side, outside the trimmed box, over the full
        // block height.
        switch (side) {
            case field_11043:
                z1 = b[2];
                break;
            case field_11035:
                z0 = b[5];
                break;
            case field_11039:
                x1 = b[0];
                // The side slabs on the x axis stop at the north and south cuts, so they do not
                // overlap the slabs that fall draws for those cuts.
                if (northCut) z0 = b[2];
                if (southCut) z1 = b[5];
                break;
            default:
                x0 = b[3];
                if (northCut) z0 = b[2];
                if (southCut) z1 = b[5];
                break;
        }
        // The outward face and the two faces from method_10170 and method_10160 are always
        // candidates; top and bottom depend on the flags.
        List<class_2350> faces = new ArrayList<>(5);
        faces.add(side);
        faces.add(side.method_10170());
        faces.add(side.method_10160());
        if (!fed) faces.add(class_2350.field_11036);
        // The bottom is left open when it lands on a puddle or on water below.
        boolean lands = (near >> class_2350.field_11033.method_10146() & 1) != 0 || (near >> 12 & 1) != 0;
        if (!lands) faces.add(class_2350.field_11033);
        for (class_2350 face : faces) {
            // A face whose axis passes method_10178 is skipped where the neighbour bit 6 + d shows
            // a sturdy face; on an x-axis slab the face toward a north or south cut is shared with
            // that cut's slab.
            int d = face.method_10146();
            // Skip faces against a sturdy neighbour and faces shared with the north or south cut
            if (face.method_10166().method_10178() && (near >> (6 + d) & 1) != 0
                    || face == class_2350.field_11043 && side.method_10166() == class_2350.class_2351.field_11048 && northCut
                    || face == class_2350.field_11035 && side.method_10166() == class_2350.class_2351.field_11048 && southCut) {
                continue;
            }
            // Side faces start above the neighbour's wet cover, so no water wall is drawn where
            // the neighbour already hides it.
            float low = face.method_10166().method_10179() ? Math.max(y0, around(wet, face) / 16.0f) : y0;
            if (low >= y1 - 0.0001f) continue;
            float[][] corners = boxFace(face, x0, low, z0, x1, y1, z1);
            // Side faces use the flowing sprite, while top and bottom take the still sprite mapped
            // from x and z.
            if (face.method_10166().method_10179()) {
                out.add(waterQuad(flowing, face, corners, sideUv(flowing, face, corners)));
                continue;
            }
            float[][] uv = new float[4][];
            for (int i = 0; i < 4; i++) {
                uv[i] = new float[] {su(still, corners[i][0]), sv(still, corners[i][2])};
            }
            out.add(waterQuad(still, face, corners, uv));
        }
    }

    /**
     * Uses half of the flowing sprite: u runs along z on the x axis and along x otherwise, and v
     * runs down from the top.
     */
    private static float[][] sideUv(class_1058 flowing, class_2350 dir, float[][] corners) {
        float[][] uv = new float[4][];
        for (int i = 0; i < 4; i++) {
            float along = dir.method_10166() == class_2350.class_2351.field_11048 ? corners[i][2] : corners[i][0];
            // A corner at height 1 maps to v 0 and one at height 0 to v 0.5.
            uv[i] = new float[] {su(flowing, along * 0.5f), sv(flowing, (1.0f - corners[i][1]) * 0.5f)};
        }
        return uv;
    }

    /** The four corners of one face of a box, in the winding the renderer expects */
    private static float[][] boxFace(class_2350 face, float x0, float y0, float z0, float x1, float y1, float z1) {
        // Every face lists its corners in the winding order given here; the top face is at y1, and
        // the default case is the bottom face at y0.
        float[][] fs;
        switch (face) {
            case field_11043:
                fs = new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                break;
            case field_11035:
                fs = new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                break;
            case field_11039:
                fs = new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                break;
            case field_11034:
                fs = new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
                break;
            case field_11036:
                fs = new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                break;
            default:
                fs = new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
                break;
        }
        return fs;
    }

    /** One quad in the block vertex layout, white, with tint index 7000 */
    private static net.minecraft.class_777 waterQuad(net.minecraft.class_1058 sprite, net.minecraft.class_2350 dir,
                                                     float[][] corners, float[][] uv) {
        // Eight ints per vertex, the same layout cut reads: position, colour, u and v, a zero, and
        // the packed normal.
        int[] v = new int[32];
        // Each normal component is scaled to a signed byte; up gives 0x7F00, and -1 becomes -127 &
        // 0xFF = 0x81.
        int normal = (dir.method_10148() * 127 & 0xFF)
                | ((dir.method_10164() * 127 & 0xFF) << 8)
                | ((dir.method_10165() * 127 & 0xFF) << 16);
        for (int i = 0; i < 4; i++) {
            v[i * 8] = java.lang.Float.floatToRawIntBits(corners[i][0]);
            v[i * 8 + 1] = java.lang.Float.floatToRawIntBits(corners[i][1]);
            v[i * 8 + 2] = java.lang.Float.floatToRawIntBits(corners[i][2]);
            v[i * 8 + 3] = 0xFFFFFFFF;
            v[i * 8 + 4] = java.lang.Float.floatToRawIntBits(uv[i][0]);
            v[i * 8 + 5] = java.lang.Float.floatToRawIntBits(uv[i][1]);
            v[i * 8 + 6] = 0;
            v[i * 8 + 7] = normal;
        }
        return new net.minecraft.class_777(v, 7000, dir, sprite, true);
    }

    /**
     * Skips the nulls that cut returns for quads clipped away entirely.
     */
    private static void add(List<net.minecraft.class_777> out, @Nullable net.minecraft.class_777 q) {
        if (q != null) out.add(q);
    }

    /**
     * Clips a baked quad to the trimmed box, lowering side faces by the dug depth and recomputing their UVs;
     * returns null when nothing of the quad is left.
     */
    @Nullable
    static net.minecraft.class_777 cut(net.minecraft.class_777 q, int trims, @Nullable Integer solid) {
        // Untrimmed blocks keep the original quad as it is.
        if (trims == 0) return q;
        net.minecraft.class_2350 dir = q.method_3358();
        float[] b = box(trims);
        float[] lo = {b[0], b[1], b[2]};
        float[] hi = {b[3], b[4], b[5]};

        // The vertex data is cloned, so the shared baked quad is never changed.
        int[] v = q.method_3357().clone();
        // The stride comes from the data length; positions are read at offsets 0 to 2 and u, v at
        // 4 and 5.
        int stride = v.length / 4;

        float[][] p = new float[4][3];
        float[] u = new float[4];
        float[] w = new float[4];
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 3; k++) p[i][k] = java.lang.Float.intBitsToFloat(v[i * stride + k]);
            u[i] = java.lang.Float.intBitsToFloat(v[i * stride + 4]);
            w[i] = java.lang.Float.intBitsToFloat(v[i * stride + 5]);
        }

        // A face lying on the block boundary moves to the trimmed boundary
        int axis = dir.method_10166().ordinal();
        // Only a face whose four corners all lie on the outer block boundary is moved; inner faces
        // stay where they are and are just clamped.
        boolean positive = dir.method_10171() == net.minecraft.class_2350.class_2352.field_11056;
        boolean onEdge = true;
        for (int i = 0; i < 4; i++) {
            onEdge &= java.lang.Math.abs(p[i][axis] - (positive ? 1.0f : 0.0f)) < 0.0001f;
        }
        if (onEdge) for (int i = 0; i < 4; i++) p[i][axis] = positive ? hi[axis] : lo[axis];

        // Side faces sink with the dug top so their upper edge meets the new top of the block.
        int dug = LoweredBlock.trimOf(trims, net.minecraft.class_2350.field_11036);
        boolean side = dir.method_10166().method_10179();
        float foot = lo[1];
        if (side && dug > 0) {
            for (int i = 0; i < 4; i++) p[i][1] -= dug / 16.0f;
            // With 4 dug and a neighbour covering 16, foot becomes min(16, 12) / 16 = 0.75; the
            // lowered face spans from -0.25 to 0.75 and clamps to zero height, so it is dropped.
            if (LoweredBlock.trimOf(trims, dir) == 0) {
                // An untrimmed side starts above what the neighbour already covers
                foot = java.lang.Math.max(foot, java.lang.Math.min(around(solid, dir), 16 - dug) / 16.0f);
            }
        }
        // Only side faces have their lower clip bound raised to foot; for top and bottom faces the
        // y axis is the normal.
        float[] min = lo.clone();
        if (side) min[1] = foot;

        // a1 and a2 are the two in-plane axes, and e1 and e2 are the quad's first and last edges
        // in them.
        int a1 = (axis + 1) % 3;
        int a2 = (axis + 2) % 3;
        double e1a = p[1][a1] - p[0][a1];
        double e1b = p[1][a2] - p[0][a2];
        double e2a = p[3][a1] - p[0][a1];
        double e2b = p[3][a2] - p[0][a2];
        double det = e1a * e2b - e1b * e2a;
        // A quad with no area in its own plane cannot be remapped, so it is returned unchanged.
        if (java.lang.Math.abs(det) < 1e-9) return q;

        float lo1 = java.lang.Float.MAX_VALUE, hi1 = -java.lang.Float.MAX_VALUE;
        float lo2 = java.lang.Float.MAX_VALUE, hi2 = -java.lang.Float.MAX_VALUE;
        float[] nu = new float[4];
        float[] nw = new float[4];
        float[][] np = new float[4][];
        for (int i = 0; i < 4; i++) {
            // Each corner is clamped into the trimmed box within the face plane.
            float c1 = net.minecraft.class_3532.method_15363(p[i][a1], min[a1], hi[a1]);
            float c2 = net.minecraft.class_3532.method_15363(p[i][a2], min[a2], hi[a2]);

            double d1 = c1 - p[0][a1];
            double d2 = c2 - p[0][a2];
            // Solves for s and t, the clamped corner expressed along the two edges, and uses them
            // to place its UV the same way.
            double s = (d1 * e2b - d2 * e2a) / det;
            double t = (e1a * d2 - e1b * d1) / det;

            // Map the clipped corner back into the quad's UV space along its first and last edges
            nu[i] = (float) (u[0] + s * (u[1] - u[0]) + t * (u[3] - u[0]));
            nw[i] = (float) (w[0] + s * (w[1] - w[0]) + t * (w[3] - w[0]));

            // The normal coordinate is clamped separately, so a face inside the box stays where it
            // is.
            np[i] = p[i].clone();
            np[i][a1] = c1;
            np[i][a2] = c2;
            // Keep the face inside the trimmed box along its normal
            np[i][axis] = net.minecraft.class_3532.method_15363(p[i][axis], lo[axis], hi[axis]);

            lo1 = java.lang.Math.min(lo1, c1);
            hi1 = java.lang.Math.max(hi1, c1);
            lo2 = java.lang.Math.min(lo2, c2);
            hi2 = java.lang.Math.max(hi2, c2);
        }
        // Drop quads clipped down to nothing
        if (hi1 - lo1 < 0.0001f) return null;
        // A quad clamped to zero width or zero height on either in-plane axis returns null.
        if (hi2 - lo2 < 0.0001f) return null;

        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 3; k++) v[i * stride + k] = java.lang.Float.floatToRawIntBits(np[i][k]);
            v[i * stride + 4] = java.lang.Float.floatToRawIntBits(nu[i]);
            v[i * stride + 5] = java.lang.Float.floatToRawIntBits(nw[i]);
        }
        // The new quad keeps the original's tint, direction, sprite and final flag, and only
        // positions and UVs change.
        return new net.minecraft.class_777(v, q.method_3359(), dir, q.method_35788(), q.method_24874());
    }
}
