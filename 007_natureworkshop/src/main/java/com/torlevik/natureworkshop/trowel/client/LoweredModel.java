/*
 * Draws lowered blocks by gathering neighbour facts into ModelData and then building geometry from
 * them. collectParts runs modelData, resolves the shown original (dirt when none is known) and the
 * trims, and clips every quad of the original's model with cut. Quads on untrimmed faces go to
 * per-face culled lists, and the rest go to the unculled list. For puddles, waterQuads then adds a
 * surface box and spill boxes; these read the packed per-side cover (SOLID, WET), the NEAR flags
 * and LOOK back through around and bit tests. Geometry is in block units 0..1, and trims in
 * sixteenths are converted by box.
 */
package com.torlevik.natureworkshop.trowel.client;

import com.torlevik.natureworkshop.trowel.LoweredBlock;
import com.torlevik.natureworkshop.trowel.LoweredBlockEntity;
import com.torlevik.terrariums.client.render.BlockDraw;
import com.torlevik.terrariums.client.render.ModelParts;
import com.torlevik.terrariums.client.render.QuadKit;
import com.torlevik.terrariums.client.render.WaterSpeeds;
import com.torlevik.terrariums.world.ShapedWater;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Baked model for lowered blocks: draws the original block's quads cut to the trims, and for puddles
 * adds water quads for the surface and the exposed sides.
 */
public final class LoweredModel extends DelegateBlockStateModel {
    /**
     * The block the lowered cell shows; absent when neither the block entity nor a prediction
     * names one.
     */
    public static final ModelProperty<BlockState> ORIGINAL = new ModelProperty<>();
    /**
     * Packed per-face trims as returned by LoweredBlock.trimsAt, read back one face at a time
     * through LoweredBlock.trimOf.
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
    private static final Direction[] AROUND = {
            Direction.NORTH,
            Direction.SOUTH,
            Direction.WEST,
            Direction.EAST
    };
    /** The water quads' tint index; the lower ones are the shown block's own (see TrowelClient). */
    public static final int WATER_TINT = 4;

    /**
     * The wrapped model is what super.collectParts draws for any state that is not a LoweredBlock.
     */
    public LoweredModel(BlockStateModel placeholder) {
        super(placeholder);
    }

    private static BlockStateModel modelOf(BlockState state) {
        return BlockDraw.model(state);
    }

    /**
     * Falls back to dirt so a cell whose original is not known yet still draws a full block.
     */
    private static BlockState originalIn(ModelData data) {
        BlockState original = data.get(ORIGINAL);
        return original == null ? Blocks.DIRT.defaultBlockState() : original;
    }

    /**
     * modelData always sets TRIMS, so the legacy fallback only applies to data built elsewhere.
     */
    private static int trimsIn(ModelData data, BlockState state) {
        Integer trims = data.get(TRIMS);
        return trims == null ? LoweredBlock.legacyTrims(state) : trims;
    }

    /**
     * Collects everything the quad builders need in one pass over the neighbours. SOLID and WET
     * are filled for every lowered cell, while NEAR and LOOK are added only for puddles.
     */
    private static ModelData modelData(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        ModelData.Builder out = ModelData.builder();
        BlockState original = null;
        if (level.getBlockEntity(pos) instanceof LoweredBlockEntity be) {
            // A block entity that has heard its original from the server wins; otherwise the
            // client-side prediction keyed by the packed position is used if one exists.
            if (be.heard()) {
                original = be.original();
            } else {
                LoweredBlock.Predicted guess = LoweredBlock.PREDICTED.get(pos.asLong());
                if (guess != null) original = guess.original();
            }
        }
        if (original != null) out.with(ORIGINAL, original);
        // Trims come from the world each time, not from the block entity, so they follow neighbour
        // changes.
        out.with(TRIMS, LoweredBlock.trimsAt(level, pos, state));
        int solid = 0;
        int wet = 0;
        for (int i = 0; i < 4; i++) {
            BlockPos next = pos.relative(AROUND[i]);
            // Each side's cover (0..16) fits in five bits, and side i shifts by i*5. For example,
            // a full cover to the east (i = 3) lands as 16 << 15.
            solid |= hides(level, next, AROUND[i].getOpposite(), false) << (i * 5);
            wet |= hides(level, next, AROUND[i].getOpposite(), true) << (i * 5);
        }
        out.with(SOLID, solid).with(WET, wet);
        // Only puddles need neighbour flags and the water look, because only waterQuads reads
        // them.
        if (puddle(state)) {
            int near = 0;
            for (Direction d : Direction.values()) {
                BlockPos next = pos.relative(d);
                BlockState there = level.getBlockState(next);
                // Bit index is the 3D data value (DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5),
                // so a puddle above sets bit 1.
                if (LoweredBlock.isPuddle(there)) near |= 1 << d.get3DDataValue();
                // A sturdy face of the neighbour pointing back at this block sets bit 6 plus the
                // same index.
                if (there.isFaceSturdy(level, next, d.getOpposite())) near |= 1 << (6 + d.get3DDataValue());
                if (d == Direction.DOWN
                        && level.getFluidState(next).is(FluidTags.WATER)) {
                    near |= 0x1000;
                }
            }
            out.with(NEAR, near);
            // A ghost level answers from its own shaped water, and the real world uses the
            // ShapedWater view cache. A missing value is stored as 0.
            Integer look = level instanceof com.torlevik.terrariums.client.render.GhostLevel ghost
                    ? ghost.shapedAt(pos)
                    : com.torlevik.terrariums.world.ShapedWater.VIEW.get(pos.asLong());
            out.with(LOOK, look == null ? 0 : look);
        }
        return out.build();
    }

    /** Sixteenths of height a neighbour covers on the given face; with water, its fluid counts too */
    private static int hides(BlockAndTintGetter level, BlockPos pos, Direction face, boolean water) {
        // A lowered neighbour covers this face only if it has no raised floor and no cut on the
        // shared side or either perpendicular side. In that case it covers up to its dug top.
        BlockState there = level.getBlockState(pos);
        if (there.getBlock() instanceof LoweredBlock) {
            int trims = LoweredBlock.trimsAt(level, pos, there);
            // A neighbour with a DOWN trim stands above the ground, so it hides nothing below it.
            if (LoweredBlock.trimOf(trims, Direction.DOWN) > 0) return 0;
            if (water && LoweredBlock.isPuddle(there)) {
                // In the wet pass, a puddle's water level counts, rounded up to whole sixteenths.
                return (int) java.lang.Math.ceil(LoweredBlock.waterLevel(there, trims));
            }
            if (LoweredBlock.trimOf(trims, face) > 0) return 0;
            for (Direction across : Direction.Plane.HORIZONTAL) {
                if (across.getAxis() == face.getAxis()) continue;
                if (LoweredBlock.trimOf(trims, across) > 0) return 0;
            }
            // For example, a neighbour dug by 4 with no side cuts covers 12 sixteenths.
            return 16 - LoweredBlock.trimOf(trims, Direction.UP);
        }
        // An ordinary neighbour with a sturdy face toward this block covers the whole height.
        if (there.isFaceSturdy(level, pos, face)) return 16;
        if (water && level.getFluidState(pos).is(FluidTags.WATER)) {
            // Fluid height is truncated to sixteenths, so a height of 0.5 gives 8.
            return (int) (level.getFluidState(pos).getHeight(level, pos) * 16.0f);
        }
        return 0;
    }

    /**
     * Null-safe wrapper so callers can pass a state straight from the level.
     */
    private static boolean puddle(@Nullable BlockState state) {
        return state != null && LoweredBlock.isPuddle(state);
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource rand,
                             List<BlockStateModelPart> parts) {
        // Non-lowered states keep the wrapped model's own drawing.
        if (state == null || !(state.getBlock() instanceof LoweredBlock)) {
            super.collectParts(level, pos, state, rand, parts);
            return;
        }
        ModelData data = modelData(level, pos, state);
        int trims = trimsIn(data, state);

        // The original's model supplies the faces, textures and particle of the lowered cell.
        BlockState original = originalIn(data);
        BlockStateModel model = modelOf(original);
        boolean water = puddle(state);

        // With a dug top, side faces start above what the neighbours already cover
        Integer solid = LoweredBlock.trimOf(trims, Direction.UP) > 0
                ? data.get(SOLID) : null;
        // One seed is drawn, and a fresh RandomSource with that seed is made for each query, so
        // random model variants agree across the unculled list and all six faces.
        long pick = rand.nextLong();
        List<BakedQuad> out = new java.util.ArrayList<>();
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        // Quads without a cull face are clipped and always drawn.
        for (BakedQuad q : BlockDraw.quads(model, null, RandomSource.create(pick)))
            add(out, cut(q, trims, solid));
        for (Direction face : Direction.values()) {
            // A trimmed face is no longer on the block's boundary, so it is never culled.
            List<BakedQuad> to = LoweredBlock.trimOf(trims, face) == 0
                    ? culled.computeIfAbsent(face, f -> new ArrayList<>()) : out;
            for (BakedQuad q : BlockDraw.quads(model, face, RandomSource.create(pick)))
                add(to, cut(q, trims, solid));
        }
        // Water quads carry no cull face, so they go to the always-drawn list.
        if (water) out.addAll(waterQuads(state, data, trims));
        parts.add(ModelParts.of(out, culled, true, model.particleMaterial()));
    }

    /** Unpacks the five-bit value stored for a side */
    private static int around(@Nullable Integer packed, Direction dir) {
        if (packed == null) return 0;
        // Side i occupies bits i*5 to i*5+4; for example, EAST reads (packed >> 15) & 0x1F. A
        // direction not in AROUND reads as 0.
        for (int i = 0; i < 4; i++) if (AROUND[i] == dir) return (packed >> (i * 5)) & 0x1F;
        return 0;
    }

    /** Maps block coordinates 0..1 onto a sprite's UVs */
    private static float su(TextureAtlasSprite sprite, float u) {
        return sprite.getU(u);
    }

    private static float sv(TextureAtlasSprite sprite, float v) {
        return sprite.getV(v);
    }

    /**
     * The trimmed box as {minX, minY, minZ, maxX, maxY, maxZ}. For example, a WEST trim of 4 gives
     * minX 0.25, and an UP trim of 6 gives maxY 0.625.
     */
    private static float[] box(int trims) {
        return new float[] {
                LoweredBlock.trimOf(trims, Direction.WEST) / 16.0f,
                LoweredBlock.trimOf(trims, Direction.DOWN) / 16.0f,
                LoweredBlock.trimOf(trims, Direction.NORTH) / 16.0f,
                1.0f - LoweredBlock.trimOf(trims, Direction.EAST) / 16.0f,
                1.0f - LoweredBlock.trimOf(trims, Direction.UP) / 16.0f,
                1.0f - LoweredBlock.trimOf(trims, Direction.SOUTH) / 16.0f,
        };
    }

    /**
     * Collects at most a surface quad with four sides, plus one spill box per trimmed horizontal
     * side. Sprites are chosen by the speed packed in LOOK, with speed 0 when LOOK is absent.
     */
    static List<BakedQuad> waterQuads(BlockState state, ModelData data, int trims) {
        List<BakedQuad> out = new ArrayList<>(12);
        Integer look = data.get(LOOK);
        int speed = look == null ? 0 : ShapedWater.speedOf(look);
        TextureAtlasSprite still = WaterSpeeds.sprite("water_still", speed);
        TextureAtlasSprite flowing = WaterSpeeds.sprite("water_flow", speed);
        float[] b = box(trims);
        int near = data.get(NEAR) == null ? 0 : data.get(NEAR);
        Integer wet = data.get(WET);
        // Only a dug top leaves a hollow for the puddle surface to sit in.
        if (LoweredBlock.trimOf(trims, Direction.UP) > 0) {
            puddle(out, state, data, b, look, still, flowing);
        }
        // Water level in block units, used as the height of the spill boxes.
        float level = LoweredBlock.waterLevel(state, trims) / 16.0f;
        for (Direction side : AROUND) {
            // Each cut side gets its own spill box in the cut-away strip.
            if (LoweredBlock.trimOf(trims, side) > 0) {
                fall(out, side, b, trims, level, near, wet, still, flowing);
            }
        }
        return out;
    }

    /** The puddle surface, still or flowing along the shaped water, and its sides above the neighbours' cover */
    private static void puddle(List<BakedQuad> out, BlockState state, ModelData data, float[] b, @Nullable Integer look,
                               TextureAtlasSprite still, TextureAtlasSprite flowing) {
        // The trimmed top is the floor of the dug hollow.
        float floor = b[4];
        float top = LoweredBlock.puddleTop(state, trimsIn(data, state)) / 16.0f;
        Vec3 flow = look == null ? Vec3.ZERO : ShapedWater.flow(look);
        TextureAtlasSprite face;
        float[][] uv;
        // Without horizontal flow, the whole still sprite is mapped once across the surface.
        if (flow.x == 0.0 && flow.z == 0.0) {
            face = still;
            uv = new float[][] {{su(still, 0.0f), sv(still, 0.0f)}, {su(still, 0.0f), sv(still, 1.0f)},
                    {su(still, 1.0f), sv(still, 1.0f)}, {su(still, 1.0f), sv(still, 0.0f)}};
        } else {
            face = flowing;
            // Rotate the flowing texture to point along the flow
            float angle = (float) Mth.atan2(flow.z, flow.x) - 1.5707964f;
            float s = Mth.sin(angle) * 0.25f;
            float c = Mth.cos(angle) * 0.25f;
            // The corners sample a square half the sprite's size, centred on it and turned by the
            // angle. With angle 0 (s = 0, c = 0.25), the corners are (0.25, 0.25), (0.25, 0.75),
            // (0.75, 0.75) and (0.75, 0.25).
            uv = new float[][] {{su(flowing, 0.5f - c - s), sv(flowing, 0.5f - c + s)},
                    {su(flowing, 0.5f - c + s), sv(flowing, 0.5f + c + s)},
                    {su(flowing, 0.5f + c + s), sv(flowing, 0.5f + c - s)},
                    {su(flowing, 0.5f + c - s), sv(flowing, 0.5f - c - s)}};
        }
        // The surface spans the trimmed box horizontally at the puddle top.
        out.add(waterQuad(face, Direction.UP,
                boxFace(Direction.UP, b[0], top, b[2], b[3], top, b[5]), uv));
        Integer wet = data.get(WET);
        int trims = trimsIn(data, state);
        for (Direction dir : AROUND) {
            // A cut side shows water down to the floor; an uncut side starts at the neighbour's
            // wet cover. For example, with a floor of 0.75 and a neighbour covering 16, bottom is
            // 1.0, so no side is drawn.
            float bottom = LoweredBlock.trimOf(trims, dir) > 0 ? floor : Math.max(floor, around(wet, dir) / 16.0f);
            // The small margin also drops sides that would be only a rounding sliver tall.
            if (!(bottom >= top - 0.0001f)) {
                float[][] corners = boxFace(dir, b[0], bottom, b[2], b[3], top, b[5]);
                out.add(waterQuad(flowing, dir, corners, sideUv(flowing, dir, corners)));
            }
        }
    }

    /** Water spilling out through a trimmed side, drawn as a box in the cut-away part */
    private static void fall(List<BakedQuad> out, Direction side, float[] b, int trims, float level, int near,
                             @Nullable Integer wet, TextureAtlasSprite still, TextureAtlasSprite flowing) {
        // A puddle above (bit 1) feeds the column, so the spill fills the whole height and has no
        // top face.
        boolean fed = (near >> Direction.UP.get3DDataValue() & 1) != 0;
        float x0 = 0.0f;
        float x1 = 1.0f;
        float z0 = 0.0f;
        float z1 = 1.0f;
        float y0 = 0.0f;
        float y1 = fed ? 1.0f : level;
        boolean northCut = LoweredBlock.trimOf(trims, Direction.NORTH) > 0;
        boolean southCut = LoweredBlock.trimOf(trims, Direction.SOUTH) > 0;
        // The box fills the cut-away strip on one side. West and east strips shrink in z when
        // north or south is also cut, so the corner cells belong only to the north or south strip.
        switch (side) {
            case NORTH:
                z1 = b[2];
                break;
            case SOUTH:
                z0 = b[5];
                break;
            case WEST:
                x1 = b[0];
                if (northCut) z0 = b[2];
                if (southCut) z1 = b[5];
                break;
            default:
                x0 = b[3];
                if (northCut) z0 = b[2];
                if (southCut) z1 = b[5];
                break;
        }
        // The face toward the block's inner part is never added, because it would sit against the
        // puddle.
        List<Direction> faces = new ArrayList<>(5);
        faces.add(side);
        faces.add(side.getClockWise());
        faces.add(side.getCounterClockWise());
        if (!fed) faces.add(Direction.UP);
        // The spill lands on a puddle below (bit 0) or on water below (0x1000), and then needs no
        // bottom face.
        boolean lands = (near >> Direction.DOWN.get3DDataValue() & 1) != 0 || (near >> 12 & 1) != 0;
        if (!lands) faces.add(Direction.DOWN);
        for (Direction face : faces) {
            int d = face.get3DDataValue();
            // Skip faces against a sturdy neighbour and faces shared with the north or south cut
            if (face.getAxis().isVertical() && (near >> (6 + d) & 1) != 0
                    || face == Direction.NORTH && side.getAxis() == Direction.Axis.X && northCut
                    || face == Direction.SOUTH && side.getAxis() == Direction.Axis.X && southCut) {
                continue;
            }
            // Side faces start above whatever the neighbour in that direction already covers with
            // solid or water.
            float low = face.getAxis().isHorizontal() ? Math.max(y0, around(wet, face) / 16.0f) : y0;
            // Faces fully hidden by that cover are skipped.
            if (low >= y1 - 0.0001f) continue;
            float[][] corners = boxFace(face, x0, low, z0, x1, y1, z1);
            if (face.getAxis().isHorizontal()) {
                out.add(waterQuad(flowing, face, corners, sideUv(flowing, face, corners)));
                continue;
            }
            // Top and bottom faces map the still sprite by their x and z, so neighbouring cells'
            // water lines up.
            float[][] uv = new float[4][];
            for (int i = 0; i < 4; i++) {
                uv[i] = new float[] {su(still, corners[i][0]), sv(still, corners[i][2])};
            }
            out.add(waterQuad(still, face, corners, uv));
        }
    }

    /**
     * Samples half of the flowing sprite: u from the coordinate along the face, and v from height,
     * so y = 1 maps to v = 0 and y = 0 to v = 0.5.
     */
    private static float[][] sideUv(TextureAtlasSprite flowing, Direction dir, float[][] corners) {
        float[][] uv = new float[4][];
        for (int i = 0; i < 4; i++) {
            float along = dir.getAxis() == Direction.Axis.X ? corners[i][2] : corners[i][0];
            uv[i] = new float[] {su(flowing, along * 0.5f), sv(flowing, (1.0f - corners[i][1]) * 0.5f)};
        }
        return uv;
    }

    /** The four corners of one face of a box, in the winding the renderer expects */
    private static float[][] boxFace(Direction face, float x0, float y0, float z0, float x1, float y1, float z1) {
        float[][] fs;
        switch (face) {
            case NORTH:
                fs = new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                break;
            case SOUTH:
                fs = new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                break;
            case WEST:
                fs = new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                break;
            case EAST:
                fs = new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
                break;
            case UP:
                fs = new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                break;
            default:
                fs = new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
                break;
        }
        return fs;
    }

    /** One quad in the block vertex layout, white, with the water tint index */
    private static BakedQuad waterQuad(TextureAtlasSprite sprite, Direction dir,
                                       float[][] corners, float[][] uv) {
        // Eight ints per vertex: position x, y, z, then colour, u, v, a zero slot and the packed
        // normal.
        int[] v = new int[32];
        // Each normal component is packed as a signed byte. For example, UP gives 127 in the
        // second byte (0x7F00), and DOWN gives -127 & 0xFF = 0x81 there.
        int normal = (dir.getStepX() * 127 & 0xFF)
                | ((dir.getStepY() * 127 & 0xFF) << 8)
                | ((dir.getStepZ() * 127 & 0xFF) << 16);
        for (int i = 0; i < 4; i++) {
            v[i * 8] = java.lang.Float.floatToRawIntBits(corners[i][0]);
            v[i * 8 + 1] = java.lang.Float.floatToRawIntBits(corners[i][1]);
            v[i * 8 + 2] = java.lang.Float.floatToRawIntBits(corners[i][2]);
            // Opaque white, so the water colour comes only from the WATER_TINT source.
            v[i * 8 + 3] = 0xFFFFFFFF;
            v[i * 8 + 4] = java.lang.Float.floatToRawIntBits(uv[i][0]);
            v[i * 8 + 5] = java.lang.Float.floatToRawIntBits(uv[i][1]);
            v[i * 8 + 6] = 0;
            v[i * 8 + 7] = normal;
        }
        // The tint index ties these quads to the biome water tint registered in TrowelClient.
        return QuadKit.make(v, WATER_TINT, dir, sprite, true);
    }

    /**
     * cut returns null for quads clipped away entirely, and those are dropped here.
     */
    private static void add(List<BakedQuad> out, @Nullable BakedQuad q) {
        if (q != null) out.add(q);
    }

    /**
     * Clips a baked quad to the trimmed box, lowering side faces by the dug depth and recomputing their UVs;
     * returns null when nothing of the quad is left.
     */
    @Nullable
    static BakedQuad cut(BakedQuad q, int trims, @Nullable Integer solid) {
        // An untrimmed cell keeps the baked quad unchanged.
        if (trims == 0) return q;
        Direction dir = q.direction();
        float[] b = box(trims);
        float[] lo = {b[0], b[1], b[2]};
        float[] hi = {b[3], b[4], b[5]};

        // Vertex stride is taken from the data length, assuming four vertices, with position in
        // the first three ints and UV in ints 4 and 5.
        int[] v = QuadKit.vertices(q);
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
        int axis = dir.getAxis().ordinal();
        boolean positive = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        boolean onEdge = true;
        for (int i = 0; i < 4; i++) {
            onEdge &= java.lang.Math.abs(p[i][axis] - (positive ? 1.0f : 0.0f)) < 0.0001f;
        }
        // A face moved this way follows the cut inward instead of staying at the old boundary.
        if (onEdge) for (int i = 0; i < 4; i++) p[i][axis] = positive ? hi[axis] : lo[axis];

        int dug = LoweredBlock.trimOf(trims, Direction.UP);
        boolean side = dir.getAxis().isHorizontal();
        float foot = lo[1];
        // With a dug top, side faces slide down by the depth so the texture's top edge sits at the
        // new top. For example, with a depth of 4, a side spanning y 0..1 becomes -0.25..0.75.
        if (side && dug > 0) {
            for (int i = 0; i < 4; i++) p[i][1] -= dug / 16.0f;
            if (LoweredBlock.trimOf(trims, dir) == 0) {
                // An untrimmed side starts above what the neighbour already covers
                foot = java.lang.Math.max(foot, java.lang.Math.min(around(solid, dir), 16 - dug) / 16.0f);
            }
        }
        float[] min = lo.clone();
        if (side) min[1] = foot;

        // a1 and a2 are the two in-plane axes; for an X face they are y and z.
        int a1 = (axis + 1) % 3;
        int a2 = (axis + 2) % 3;
        double e1a = p[1][a1] - p[0][a1];
        double e1b = p[1][a2] - p[0][a2];
        double e2a = p[3][a1] - p[0][a1];
        double e2b = p[3][a2] - p[0][a2];
        // The quad's first and last edges form a basis in its plane, and det measures the area
        // they span.
        double det = e1a * e2b - e1b * e2a;
        // A quad that is degenerate in its own plane cannot be remapped, so it is kept unchanged.
        if (java.lang.Math.abs(det) < 1e-9) return q;

        float lo1 = java.lang.Float.MAX_VALUE, hi1 = -java.lang.Float.MAX_VALUE;
        float lo2 = java.lang.Float.MAX_VALUE, hi2 = -java.lang.Float.MAX_VALUE;
        float[] nu = new float[4];
        float[] nw = new float[4];
        float[][] np = new float[4][];
        for (int i = 0; i < 4; i++) {
            // Corners are clamped into the box in the plane; for side faces the lower y bound is
            // the raised foot.
            float c1 = Mth.clamp(p[i][a1], min[a1], hi[a1]);
            float c2 = Mth.clamp(p[i][a2], min[a2], hi[a2]);

            double d1 = c1 - p[0][a1];
            double d2 = c2 - p[0][a2];
            // Cramer's rule gives each clamped corner's position (s, t) along the two edges. The
            // UVs are then extrapolated linearly from vertex 0, which keeps the texture in place
            // while the quad shrinks.
            double s = (d1 * e2b - d2 * e2a) / det;
            double t = (e1a * d2 - e1b * d1) / det;

            // Map the clipped corner back into the quad's UV space along its first and last edges
            nu[i] = (float) (u[0] + s * (u[1] - u[0]) + t * (u[3] - u[0]));
            nw[i] = (float) (w[0] + s * (w[1] - w[0]) + t * (w[3] - w[0]));

            np[i] = p[i].clone();
            np[i][a1] = c1;
            np[i][a2] = c2;
            // Keep the face inside the trimmed box along its normal
            np[i][axis] = Mth.clamp(p[i][axis], lo[axis], hi[axis]);

            lo1 = java.lang.Math.min(lo1, c1);
            hi1 = java.lang.Math.max(hi1, c1);
            lo2 = java.lang.Math.min(lo2, c2);
            hi2 = java.lang.Math.max(hi2, c2);
        }
        // Drop quads clipped down to nothing
        if (hi1 - lo1 < 0.0001f) return null;
        if (hi2 - lo2 < 0.0001f) return null;

        // The clipped positions and UVs go back into the same vertex array, and the rest of each
        // vertex is left as it was.
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 3; k++) v[i * stride + k] = java.lang.Float.floatToRawIntBits(np[i][k]);
            v[i * stride + 4] = java.lang.Float.floatToRawIntBits(nu[i]);
            v[i * stride + 5] = java.lang.Float.floatToRawIntBits(nw[i]);
        }
        // The rebuilt quad keeps its direction and the original quad's material info.
        return QuadKit.make(v, dir, q.materialInfo());
    }
}
