/*
 * Draws glass panes just outside the sides and top of a terrarium block wherever it is not joined
 * to a neighbour. render clamps the glass style, draws nothing for style 0, then sets each pane's
 * extent from the aperture measurements of shapeOf, running a pane to the block edge on any joined
 * side. Each open side face takes its texture coordinates from faceUv, and the top takes them from
 * topUv. Both work out a bounding box of the group's member offsets, so styles 1 and 14 stretch
 * one texture across the whole group while other styles repeat it per block. face and vertex write
 * four vertices per quad into an entity-translucent buffer.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.TankGlass;
import com.torlevik.terrariums.TankShapes;
import com.torlevik.terrariums.block.TerrariumBlock;

import java.util.Set;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.joml.Matrix4f;

/** Emits translucent quads over the five open faces of a terrarium block. */
public final class GlassOverlayRenderer {
    private GlassOverlayRenderer() {}

    public static void render(int style, BlockState shapeOf, BlockState state, float span, PoseStack pose,
            MultiBufferSource buffers, int light, Vec3i groupOffset, Set<Vec3i> members, boolean texturedTop) {
        style = TankGlass.clamp(style);
        // After clamping, style 0 means no glass, so no buffer is requested and no sprite is
        // looked up.
        if (style == 0) return;
        TextureAtlasSprite sprite = Sprites.block(TankGlass.texture(style));
        VertexConsumer buf = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose nrm = pose.last();
        // e is negative, so planes at e and at span - e lie just outside the block faces rather
        // than on them; for span 1, e is -0.0005 and the south pane sits at z 1.0005.
        float e = -span * 0.0005F;

        TankShapes.Aperture ap = TankShapes.aperture(shapeOf);
        // Aperture values are in sixteenths of a block scaled to span; for example, side 2 with
        // span 1 gives 0.125.
        float side = span * (ap.side() / 16f), top = span * (ap.top() / 16f), tray = span * (ap.tray() / 16f);
        // A joined side extends the pane bounds to the block edge so panes of adjacent blocks
        // meet; an open side is inset by the aperture. The bottom uses tray and the top uses top
        // rather than side.
        float x0 = joined(state, TerrariumBlock.WEST) ? 0    : side, x1 = joined(state, TerrariumBlock.EAST)  ? span : span - side;
        float y0 = joined(state, TerrariumBlock.DOWN) ? 0    : tray, y1 = joined(state, TerrariumBlock.UP)    ? span : span - top;
        float z0 = joined(state, TerrariumBlock.NORTH)? 0    : side, z1 = joined(state, TerrariumBlock.SOUTH) ? span : span - side;

        if (!joined(state, TerrariumBlock.NORTH)) {
            FaceUv uv = faceUv(style, sprite, Direction.NORTH, groupOffset, members);
            // Corner a is at x1 and gets u1, so u grows with world x here just as on the south
            // face, keeping cells continuous along the group.
            face(buf, mat, nrm, sprite, light, 0,0,-1, x1,y0,e,  x0,y0,e,  x0,y1,e,  x1,y1,e, uv.u1,uv.u0, uv.vBottom,uv.vTop); }
        if (!joined(state, TerrariumBlock.SOUTH)) {
            FaceUv uv = faceUv(style, sprite, Direction.SOUTH, groupOffset, members);
            face(buf, mat, nrm, sprite, light, 0,0, 1, x0,y0,span-e, x1,y0,span-e, x1,y1,span-e, x0,y1,span-e, uv.u0,uv.u1, uv.vBottom,uv.vTop); }
        if (!joined(state, TerrariumBlock.WEST)) {
            FaceUv uv = faceUv(style, sprite, Direction.WEST, groupOffset, members);
            face(buf, mat, nrm, sprite, light, -1,0,0, e,y0,z0,  e,y0,z1,  e,y1,z1,  e,y1,z0, uv.u0,uv.u1, uv.vBottom,uv.vTop); }
        if (!joined(state, TerrariumBlock.EAST)) {
            FaceUv uv = faceUv(style, sprite, Direction.EAST, groupOffset, members);
            face(buf, mat, nrm, sprite, light, 1,0,0, span-e,y0,z1,  span-e,y0,z0,  span-e,y1,z0,  span-e,y1,z1, uv.u1,uv.u0, uv.vBottom,uv.vTop); }
        // The top pane needs both texturedTop and an unjoined top; no bottom pane is ever emitted.
        if (texturedTop && !joined(state, TerrariumBlock.UP)) {
            FaceUv uv = topUv(style, sprite, groupOffset, members);
            face(buf, mat, nrm, sprite, light, 0,1,0, x0,span-e,z1,  x1,span-e,z1,  x1,span-e,z0,  x0,span-e,z0, uv.u0,uv.u1, uv.vBottom,uv.vTop); }
    }

    /**
     * A state without the property counts as unjoined, so every face of such a block is treated as
     * open.
     */
    private static boolean joined(BlockState state, BooleanProperty p) {
        return state.hasProperty(p) && state.getValue(p);
    }

    /**
     * Corners a and b get vBottom and c and d get vTop, while a and d take ua and b and c take ub,
     * so callers list the bottom edge first.
     */
    private static void face(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm, TextureAtlasSprite sprite,
            int light, float nx, float ny, float nz,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            float ua, float ub, float vBottom, float vTop) {
        vertex(buf, mat, nrm, light, ax, ay, az,  ua, vBottom, nx, ny, nz);
        vertex(buf, mat, nrm, light, bx, by, bz,  ub, vBottom, nx, ny, nz);
        vertex(buf, mat, nrm, light, cx, cy, cz,  ub, vTop,    nx, ny, nz);
        vertex(buf, mat, nrm, light, dx, dy, dz,  ua, vTop,    nx, ny, nz);
    }

    private record FaceUv(float u0, float u1, float vBottom, float vTop) {}

    /**
     * The horizontal texture axis is world X for north and south faces and Z for east and west.
     * Take members spanning X 0..2, style 1 and offset X 1: width 3 gives period 3, cell 1, so u
     * runs from 1/3 to 2/3 of the sprite.
     */
    private static FaceUv faceUv(int style, TextureAtlasSprite sprite, Direction face,
            Vec3i offset, Set<Vec3i> members) {
        int minU = Integer.MAX_VALUE, maxU = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (Vec3i member : members) {
            int u = face.getAxis() == Direction.Axis.Z ? member.getX() : member.getZ();
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minY = Math.min(minY, member.getY());
            maxY = Math.max(maxY, member.getY());
        }

        int currentU = face.getAxis() == Direction.Axis.Z ? offset.getX() : offset.getZ();
        // An empty member set leaves min above max; the box then collapses to the current offset,
        // giving width and height 1.
        if (minU > maxU || minY > maxY) {
            minU = maxU = currentU;
            minY = maxY = offset.getY();
        }
        int width = maxU - minU + 1;
        int height = maxY - minY + 1;
        int periodU = period(style, width);
        int periodY = period(style, height);
        // floorMod keeps the cell in 0..period-1 even when the offset lies outside the member box.
        int cellU = Math.floorMod(currentU - minU, periodU);
        int cellY = Math.floorMod(offset.getY() - minY, periodY);
        float u0 = (float) cellU / periodU;
        float u1 = (float) (cellU + 1) / periodU;
        float yBottom = (float) cellY / periodY;
        float yTop = (float) (cellY + 1) / periodY;
        // V is interpolated from V1 to V0, so the lowest cell of the group starts at the sprite's
        // V1 edge.
        return new FaceUv(
                lerp(sprite.getU0(), sprite.getU1(), u0),
                lerp(sprite.getU0(), sprite.getU1(), u1),
                lerp(sprite.getV1(), sprite.getV0(), yBottom),
                lerp(sprite.getV1(), sprite.getV0(), yTop));
    }

    /**
     * This is the same scheme as faceUv, with world X driving u and world Z driving v.
     */
    private static FaceUv topUv(int style, TextureAtlasSprite sprite, Vec3i offset, Set<Vec3i> members) {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (Vec3i member : members) {
            minX = Math.min(minX, member.getX());
            maxX = Math.max(maxX, member.getX());
            minZ = Math.min(minZ, member.getZ());
            maxZ = Math.max(maxZ, member.getZ());
        }
        if (minX > maxX || minZ > maxZ) {
            minX = maxX = offset.getX();
            minZ = maxZ = offset.getZ();
        }
        int periodX = period(style, maxX - minX + 1);
        int periodZ = period(style, maxZ - minZ + 1);
        int cellX = Math.floorMod(offset.getX() - minX, periodX);
        int cellZ = Math.floorMod(offset.getZ() - minZ, periodZ);
        float u0 = (float) cellX / periodX;
        float u1 = (float) (cellX + 1) / periodX;
        float v0 = (float) cellZ / periodZ;
        float v1 = (float) (cellZ + 1) / periodZ;
        return new FaceUv(
                lerp(sprite.getU0(), sprite.getU1(), u0),
                lerp(sprite.getU0(), sprite.getU1(), u1),
                lerp(sprite.getV1(), sprite.getV0(), v0),
                lerp(sprite.getV1(), sprite.getV0(), v1));
    }

    private static int period(int style, int size) {
        // Only styles 1 and 14 span the group; every other style uses period 1, so each block
        // shows the whole sprite.
        return (style == 1 || style == 14) ? Math.max(1, size) : 1;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static void vertex(VertexConsumer buf, Matrix4f mat, PoseStack.Pose nrm, int light,
            float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // The colour is opaque white, so translucency and tint come from the sprite alone.
        buf.addVertex(mat, x, y, z).setColor(1f, 1f, 1f, 1f).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
           .setNormal(nrm, nx, ny, nz);
    }
}
