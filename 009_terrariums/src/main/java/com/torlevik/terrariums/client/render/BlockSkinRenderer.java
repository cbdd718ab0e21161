/*
 * Builds tank frames, glass panes and lamp caps as textured quads on the block atlas, taking each
 * face's sprite from a material block state. The three public render methods fetch an
 * entity-translucent buffer and read the tank's connection flags. They pass unit-cube coordinates
 * in 0..1 down through side, innerSide, horizontal and horizontalAt. Those helpers turn the
 * coordinates into sprite UVs and hand four vertices to quad. Quads are offset slightly off the
 * block faces so that frame, glass and inner copies do not share a plane.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.TankShapes;
import com.torlevik.terrariums.block.TerrariumBlock;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Matrix4f;

/** Draws tank frames, glass and lamp caps as quads textured with a chosen block's sprites. */
public final class BlockSkinRenderer {
    private static final float FRAME = 0.125f;
    private static final float TRAY = 0.1875f;
    private static final float GLASS_UNDERLAP = 1f / 64f;
    private static final float OUT = 0.002f; // quads sit just outside the block faces

    private BlockSkinRenderer() {}

    /** Draws a tank's frame bars, top frame and bottom plate. Faces against a joined
     *  neighbour are skipped, so joined tanks read as one continuous shell. */
    public static void renderFrame(BlockState tank, BlockState material, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Aperture sizes are in sixteenths of a block, so dividing by 16 gives unit-cube
        // coordinates; for example, a side of 2 becomes a frame width of 0.125.
        TankShapes.Aperture ap = TankShapes.aperture(tank);
        final float frame = ap.side() / 16f;
        final float tray = ap.tray() / 16f;
        // Every frame quad goes into one translucent buffer on the block atlas, because the
        // sprites come from block models on that atlas.
        final VertexConsumer buf = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        // Both the position matrix and the normal pose come from the current top of the stack, so
        // the caller must already have applied any translation to the block position.
        final Matrix4f mat = pose.last().pose();
        final PoseStack.Pose nrm = pose.last();
        // A side is drawn only when no tank is joined on that side; sideFrame then trims its
        // corner bars and strips by the neighbours along that side.
        if (!joined(tank, TerrariumBlock.NORTH))
            sideFrame(buf, mat, nrm, tank, material, Direction.NORTH, frame, tray, light);
        if (!joined(tank, TerrariumBlock.SOUTH))
            sideFrame(buf, mat, nrm, tank, material, Direction.SOUTH, frame, tray, light);
        if (!joined(tank, TerrariumBlock.WEST))
            sideFrame(buf, mat, nrm, tank, material, Direction.WEST, frame, tray, light);
        if (!joined(tank, TerrariumBlock.EAST))
            sideFrame(buf, mat, nrm, tank, material, Direction.EAST, frame, tray, light);
        // Top frame: one bar along each unjoined edge.
        if (!joined(tank, TerrariumBlock.UP)) {
            // Each top bar covers one edge of the top face. With frame 0.125, the west bar spans x
            // 0..0.125 and the east bar spans x 0.875..1, each over the full z range. Bars overlap
            // at the corners where two unjoined edges meet.
            if (!joined(tank, TerrariumBlock.WEST))
                topFrame(buf, mat, nrm, tank, material, 0, frame, 0, 1, light);
            if (!joined(tank, TerrariumBlock.EAST))
                topFrame(buf, mat, nrm, tank, material, 1 - frame, 1, 0, 1, light);
            if (!joined(tank, TerrariumBlock.NORTH))
                topFrame(buf, mat, nrm, tank, material, 0, 1, 0, frame, light);
            if (!joined(tank, TerrariumBlock.SOUTH))
                topFrame(buf, mat, nrm, tank, material, 0, 1, 1 - frame, 1, light);
        }
        // Bottom plate, extended past the outer planes on unjoined sides.
        if (!joined(tank, TerrariumBlock.DOWN)) {
            // The plate covers the whole footprint at y = -OUT. On a joined side its edge stays at
            // exactly 0 or 1, so it meets the neighbour's plate instead of overlapping it.
            horizontal(buf, mat, nrm, material, Direction.DOWN,
                    joined(tank, TerrariumBlock.WEST) ? 0 : -OUT,
                    joined(tank, TerrariumBlock.EAST) ? 1 : 1 + OUT,
                    joined(tank, TerrariumBlock.NORTH) ? 0 : -OUT,
                    joined(tank, TerrariumBlock.SOUTH) ? 1 : 1 + OUT, OUT, light);
        }
    }

    /** One side's frame: corner bars on unjoined edges, a top strip when nothing is above and
     *  a bottom strip up to the tray line when nothing is below. */
    private static void sideFrame(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm,
            BlockState tank, BlockState material, Direction face, float frame, float tray,
            int light) {
        // On north and south faces the horizontal u axis runs along x, so the west and east links
        // decide the corner bars. On west and east faces u runs along z, so the north and south
        // links decide them.
        final boolean horizSide = face.getAxis() == Direction.Axis.Z;
        final boolean firstUnjoined = horizSide ? !joined(tank, TerrariumBlock.WEST)
                : !joined(tank, TerrariumBlock.NORTH);
        final boolean secondUnjoined = horizSide ? !joined(tank, TerrariumBlock.EAST)
                : !joined(tank, TerrariumBlock.SOUTH);
        // Unjoined ends stretch by OUT to meet the perpendicular face's quad, which also sits OUT
        // outside the block; for example, u0 becomes -0.002.
        final float u0 = firstUnjoined ? -OUT : 0;
        final float u1 = secondUnjoined ? 1 + OUT : 1;
        final float y0 = joined(tank, TerrariumBlock.DOWN) ? 0 : -OUT;
        final float y1 = joined(tank, TerrariumBlock.UP) ? 1 : 1 + OUT;
        // Corner bars are one frame wide and full height. The top strip runs from 1 - frame up to
        // y1. The bottom strip runs from y0 to the tray line, so with tray 3/16 it covers y
        // -0.002..0.1875.
        if (firstUnjoined) frameSide(buf, mat, nrm, material, face, u0, frame, y0, y1, light);
        if (secondUnjoined) frameSide(buf, mat, nrm, material, face, 1 - frame, u1, y0, y1, light);
        if (!joined(tank, TerrariumBlock.UP))
            frameSide(buf, mat, nrm, material, face, u0, u1, 1 - frame, y1, light);
        if (!joined(tank, TerrariumBlock.DOWN))
            frameSide(buf, mat, nrm, material, face, u0, u1, y0, tray, light);
    }

    /** One frame strip: the outer quad plus an inward-facing copy just inside the block. */
    private static void frameSide(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm,
            BlockState material, Direction face, float u0, float u1, float y0, float y1, int light) {
        // The outer quad may overhang by OUT. The inner copy is clamped to the block and sits 2 *
        // OUT inside it, so the strip is also visible through the glass from inside.
        side(buf, mat, nrm, material, face, u0, u1, y0, y1, OUT, light);
        innerSide(buf, mat, nrm, material, face, clamp01(u0), clamp01(u1), clamp01(y0), clamp01(y1), OUT * 2, light);
    }

    /** One top-frame bar: an upward quad above the block and a downward quad just below its top. */
    private static void topFrame(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm, BlockState tank,
            BlockState material, float x0, float x1, float z0, float z1, int light) {
        // Outer edges on unjoined sides reach past the block faces.
        float outX0 = x0 == 0 && !joined(tank, TerrariumBlock.WEST) ? -OUT : x0;
        // An edge is extended only when it lies on the block boundary (exactly 0 or 1) and that
        // side is unjoined. Interior edges, such as x = frame, stay where they are.
        float outX1 = x1 == 1 && !joined(tank, TerrariumBlock.EAST) ? 1 + OUT : x1;
        float outZ0 = z0 == 0 && !joined(tank, TerrariumBlock.NORTH) ? -OUT : z0;
        float outZ1 = z1 == 1 && !joined(tank, TerrariumBlock.SOUTH) ? 1 + OUT : z1;
        // The upward quad uses the extended edges at 1 + OUT. The downward copy keeps the
        // unextended edges at 1 - 2 * OUT, which keeps it inside the block and faces it into the
        // tank.
        horizontalAt(buf, mat, nrm, material, Direction.UP, outX0, outX1, outZ0, outZ1, 1 + OUT, light);
        horizontalAt(buf, mat, nrm, material, Direction.DOWN, x0, x1, z0, z1, 1 - OUT * 2, light);
    }

    /**
     * Draws a tank's glass panes, inset by the aperture of {@code shapeOf} and scaled by
     * {@code span}; the top pane is drawn only when {@code texturedTop} is set.
     */
    public static void renderGlass(BlockState tank, BlockState material, BlockState shapeOf,
            float span, PoseStack pose, MultiBufferSource buffers, int light, boolean texturedTop) {
        // The scale is pushed and popped around the glass so the caller's pose comes back
        // unchanged. The matrices are read after scaling, so they include span, and the scale
        // pulls the panes toward the current origin.
        pose.pushPose();
        pose.scale(span, span, span);
        final VertexConsumer buf = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        final Matrix4f mat = pose.last().pose();
        final PoseStack.Pose nrm = pose.last();
        TankShapes.Aperture ap = TankShapes.aperture(shapeOf);
        float side = ap.side() / 16f;
        float top = ap.top() / 16f;
        float tray = ap.tray() / 16f;
        final float g = 1f / 64f; // panes reach slightly under the frame
        // Each unjoined side is inset by the aperture minus g, floored at 0. With side 2/16, x0 =
        // 0.125 - 0.015625 = 0.109375, which tucks the pane edge under a frame bar spanning
        // 0..0.125. Joined sides run to 0 or 1.
        float x0 = joined(tank, TerrariumBlock.WEST) ? 0 : Math.max(0, side - g);
        float x1 = joined(tank, TerrariumBlock.EAST) ? 1 : 1 - Math.max(0, side - g);
        float y0 = joined(tank, TerrariumBlock.DOWN) ? 0 : Math.max(0, tray - g);
        float y1 = joined(tank, TerrariumBlock.UP) ? 1 : 1 - Math.max(0, top - g);
        float z0 = joined(tank, TerrariumBlock.NORTH) ? 0 : Math.max(0, side - g);
        float z1 = joined(tank, TerrariumBlock.SOUTH) ? 1 : 1 - Math.max(0, side - g);
        // This offset is smaller than OUT, so glass faces lie between the block faces and the
        // frame quads at 0.002.
        final float out = 0.0005f;
        if (!joined(tank, TerrariumBlock.NORTH)) side(buf, mat, nrm, material, Direction.NORTH, x0, x1, y0, y1, out, light);
        if (!joined(tank, TerrariumBlock.SOUTH)) side(buf, mat, nrm, material, Direction.SOUTH, x0, x1, y0, y1, out, light);
        if (!joined(tank, TerrariumBlock.WEST)) side(buf, mat, nrm, material, Direction.WEST, z0, z1, y0, y1, out, light);
        if (!joined(tank, TerrariumBlock.EAST)) side(buf, mat, nrm, material, Direction.EAST, z0, z1, y0, y1, out, light);
        // A top pane is added only when the caller asks for one and no tank is joined above.
        if (texturedTop && !joined(tank, TerrariumBlock.UP)) horizontalAt(buf, mat, nrm, material, Direction.UP, x0, x1, z0, z1, 1 + out, light);
        pose.popPose();
    }

    /** Draws a lamp cap: four low walls and a top, a quarter block high. */
    public static void renderLamp(BlockState material, PoseStack pose, MultiBufferSource buffers, int light) {
        final VertexConsumer buf = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        final Matrix4f mat = pose.last().pose();
        final PoseStack.Pose nrm = pose.last();
        // The walls rise from -OUT to this height, and the lid is placed at the same height, so
        // walls and lid meet along one edge. No bottom face is drawn.
        final float top = 0.252f;
        for (Direction face : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST})
            side(buf, mat, nrm, material, face, -OUT, 1 + OUT, -OUT, top, OUT, light);
        horizontalAt(buf, mat, nrm, material, Direction.UP, -OUT, 1 + OUT, -OUT, 1 + OUT, top, light);
    }

    /**
     * A state without the property counts as unjoined, so states lacking connection flags render
     * as standalone tanks.
     */
    private static boolean joined(BlockState state, BooleanProperty p) {
        return state.hasProperty(p) && state.getValue(p);
    }

    /** Side face: u0..u1 horizontal, y0..y1 vertical (0 = bottom), pushed {@code out} past the face. */
    private static void side(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm,
            BlockState material, Direction face, float u0, float u1, float y0, float y1, float out, int light) {
        final TextureAtlasSprite s = BlockTextureResolver.sprite(material, face);
        // V is flipped so the texture's top lands at the quad's top.
        final float su0 = s.getU(clamp01(u0));
        final float su1 = s.getU(clamp01(u1));
        final float sv0 = s.getV(1 - clamp01(y1));
        final float sv1 = s.getV(1 - clamp01(y0));
        // Each case places the quad on its face plane with an outward normal. For NORTH the
        // vertices run counter-clockwise as seen from outside. UP and DOWN are not handled here
        // and draw nothing.
        switch (face) {
            case NORTH -> quad(buf, mat, nrm, light, 0, 0, -1, u1, y0, -out, su1, sv1, u0, y0, -out, su0, sv1, u0, y1, -out, su0, sv0, u1, y1, -out, su1, sv0);
            case SOUTH -> quad(buf, mat, nrm, light, 0, 0, 1, u0, y0, 1 + out, su0, sv1, u1, y0, 1 + out, su1, sv1, u1, y1, 1 + out, su1, sv0, u0, y1, 1 + out, su0, sv0);
            case WEST -> quad(buf, mat, nrm, light, -1, 0, 0, -out, y0, u0, su0, sv1, -out, y0, u1, su1, sv1, -out, y1, u1, su1, sv0, -out, y1, u0, su0, sv0);
            case EAST -> quad(buf, mat, nrm, light, 1, 0, 0, 1 + out, y0, u1, su1, sv1, 1 + out, y0, u0, su0, sv1, 1 + out, y1, u0, su0, sv0, 1 + out, y1, u1, su1, sv0);
            default -> {}
        }
    }

    /** Inward-facing copy of a side quad, {@code in} inside the face, textured from the opposite face. */
    private static void innerSide(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm,
            BlockState material, Direction face, float u0, float u1, float y0, float y1, float in, int light) {
        // The inward copy of a north strip faces south, so it takes the south sprite; the same
        // holds for each face and its opposite. Its normal points into the block.
        final TextureAtlasSprite s = BlockTextureResolver.sprite(material, face.getOpposite());
        final float su0 = s.getU(clamp01(u0));
        final float su1 = s.getU(clamp01(u1));
        final float sv0 = s.getV(1 - clamp01(y1));
        final float sv1 = s.getV(1 - clamp01(y0));
        switch (face) {
            case NORTH -> quad(buf, mat, nrm, light, 0, 0, 1, u0, y0, in, su0, sv1, u1, y0, in, su1, sv1, u1, y1, in, su1, sv0, u0, y1, in, su0, sv0);
            case SOUTH -> quad(buf, mat, nrm, light, 0, 0, -1, u1, y0, 1 - in, su1, sv1, u0, y0, 1 - in, su0, sv1, u0, y1, 1 - in, su0, sv0, u1, y1, 1 - in, su1, sv0);
            case WEST -> quad(buf, mat, nrm, light, 1, 0, 0, in, y0, u1, su1, sv1, in, y0, u0, su0, sv1, in, y1, u0, su0, sv0, in, y1, u1, su1, sv0);
            case EAST -> quad(buf, mat, nrm, light, -1, 0, 0, 1 - in, y0, u0, su0, sv1, 1 - in, y0, u1, su1, sv1, 1 - in, y1, u1, su1, sv0, 1 - in, y1, u0, su0, sv0);
            default -> {}
        }
    }

    /** Horizontal face pushed {@code out} past the block's top or bottom. */
    private static void horizontal(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm,
            BlockState material, Direction face, float x0, float x1, float z0, float z1, float out, int light) {
        // UP puts the quad at 1 + out; any other face puts it at -out.
        float y = face == Direction.UP ? 1 + out : -out;
        horizontalAt(buf, mat, nrm, material, face, x0, x1, z0, z1, y, light);
    }

    /** Horizontal quad at an explicit height. */
    private static void horizontalAt(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm,
            BlockState material, Direction face, float x0, float x1, float z0, float z1, float y, int light) {
        final TextureAtlasSprite s = BlockTextureResolver.sprite(material, face);
        // Horizontal faces map x straight to U and z straight to V, with no flip.
        final float su0 = s.getU(clamp01(x0));
        final float su1 = s.getU(clamp01(x1));
        final float sv0 = s.getV(clamp01(z0));
        final float sv1 = s.getV(clamp01(z1));
        // UP gets normal +y and DOWN gets normal -y. The vertex order is reversed between them to
        // match.
        if (face == Direction.UP)
            quad(buf, mat, nrm, light, 0, 1, 0, x0, y, z1, su0, sv1, x1, y, z1, su1, sv1, x1, y, z0, su1, sv0, x0, y, z0, su0, sv0);
        else
            quad(buf, mat, nrm, light, 0, -1, 0, x0, y, z0, su0, sv0, x1, y, z0, su1, sv0, x1, y, z1, su1, sv1, x0, y, z1, su0, sv1);
    }

    private static float clamp01(float v) {
        return Math.max(0, Math.min(1, v));
    }

    /**
     * Each call adds exactly four vertices in order, all with one shared normal, and the quad-mode
     * buffer takes them as one face.
     */
    private static void quad(VertexConsumer b, Matrix4f m, PoseStack.Pose n, int light,
            float nx, float ny, float nz,
            float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3, float x4, float y4, float z4, float u4, float v4) {
        vertex(b, m, n, light, x1, y1, z1, u1, v1, nx, ny, nz);
        vertex(b, m, n, light, x2, y2, z2, u2, v2, nx, ny, nz);
        vertex(b, m, n, light, x3, y3, z3, u3, v3, nx, ny, nz);
        vertex(b, m, n, light, x4, y4, z4, u4, v4, nx, ny, nz);
    }

    private static void vertex(VertexConsumer b, Matrix4f m, PoseStack.Pose n, int light,
            float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // Position is transformed by the matrix and the normal by the pose. Colour is opaque
        // white, so the sprite's own colours and alpha decide the look; no overlay is applied.
        b.addVertex(m, x, y, z).setColor(1f, 1f, 1f, 1f).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(n, nx, ny, nz);
    }
}
