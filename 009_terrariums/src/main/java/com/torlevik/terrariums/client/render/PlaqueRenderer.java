/*
 * Draws the name plate on a terrarium block entity. render turns the pose so the block's plaque
 * face becomes local north, then builds a box from the PlatePlacement dimensions in pixels,
 * converts it to block units and draws it into the solid block sheet in the finish's shine colour.
 * It then hands up to two lines of text to the collector, each scaled to fit its share of the
 * plate. Nothing is drawn when the block entity has no plate. The text is skipped when the buffers
 * carry no collector.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlevik.terrariums.TankRims;
import com.torlevik.terrariums.block.PlateFinish;
import com.torlevik.terrariums.block.PlatePlacement;
import com.torlevik.terrariums.block.entity.TerrariumBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;

/**
 * Draws a tank's name plate: a thin plate in its finish's shine colour where {@link PlatePlacement}
 * puts it on the plaque face, with the two lines of text in the finish's ink.
 */
public final class PlaqueRenderer {
    /**
     * Converts block pixels into block units, so 16 pixels make one block.
     */
    private static final float PX = 1f / 16f;

    private PlaqueRenderer() {}

    public static void render(TerrariumBlockEntity be, PoseStack pose, MultiBufferSource buffers, Minecraft mc) {
        if (!be.hasPlate()) return;
        PlatePlacement at = PlatePlacement.of(be);
        PlateFinish finish = be.plateFinish();
        // With no level loaded, the plate uses full block and sky light (15, 15). Otherwise both
        // light levels are read at the block's own position.
        int light = mc.level == null ? LightCoordsUtil.pack(15, 15)
                : LightCoordsUtil.pack(mc.level.getBrightness(LightLayer.BLOCK, be.getBlockPos()),
                        mc.level.getBrightness(LightLayer.SKY, be.getBlockPos()));

        pose.pushPose();
        // Turn so the plaque face is the local north face (z = 0, inward +z).
        pose.translate(0.5f, 0f, 0.5f);
        // The pose rotates about the block's vertical centre line. For example, EAST gives -90
        // degrees, which carries the north face onto the east side.
        pose.rotate(Axis.YP.rotationDegrees(turn(be.plaqueFace())));
        pose.translate(-0.5f, 0f, -0.5f);

        // The plate is centred on x = 8 pixels. For example, a width of 10 gives x0 = 3/16 and x1
        // = 13/16.
        float x0 = (8f - at.width() / 2f) * PX, x1 = (8f + at.width() / 2f) * PX;
        float y0 = at.bottom() * PX, y1 = (at.bottom() + at.height()) * PX;
        // z1 sits at the placement depth and z0 lies THICK pixels closer to the face. The front
        // quad at z0 therefore points out of the block.
        float z1 = at.depth() * PX, z0 = z1 - PlatePlacement.THICK * PX;
        box(buffers.getBuffer(Layers.solidBlockSheet()), pose, x0, y0, z0, x1, y1, z1, finish.shine(), light);

        String[] lines = {be.plaque(), be.plaque2()};
        // A non-empty second line always gives two lines, even when the first line is empty, which
        // leaves a blank top row. A first line alone gives one line, and two empty lines give
        // none.
        int count = lines[1].isEmpty() ? (lines[0].isEmpty() ? 0 : 1) : 2;
        SubmitNodeCollector collector = buffers.collector();
        if (count > 0 && collector != null) {
            Font font = mc.font;
            // The plate height is split evenly among the lines, and line i is centred at y1 -
            // lineH * (i + 0.5), counted from the top.
            float lineH = at.height() * PX / count;
            for (int i = 0; i < count; i++) {
                Component text = Component.literal(lines[i]);
                // Clamping the width to at least 1 keeps the width ratio below finite when a line
                // has no width, such as an empty first line.
                int w = Math.max(1, font.width(text));
                // The smaller of two scales wins: text 80% of its line's height, or 90% of the
                // plate's width. Long text therefore shrinks to fit sideways.
                float scale = Math.min(lineH * 0.8f / font.lineHeight, (x1 - x0) * 0.9f / w);
                pose.pushPose();
                // Centred on the plate's front, facing out of the face.
                pose.translate((x0 + x1) / 2f, y1 - lineH * (i + 0.5f), z0 - 0.001f);
                // The half turn makes the text face -z, out of the plaque face. The negative y
                // scale flips the font's downward y axis upright.
                pose.rotate(Axis.YP.rotationDegrees(180f));
                pose.scale(scale, -scale, scale);
                // Offsetting by half the text width and half the line height centres the text on
                // the translated point.
                collector.submitText(pose, -w / 2f, -font.lineHeight / 2f, text.getVisualOrderText(), false,
                        Font.DisplayMode.POLYGON_OFFSET, light, finish.ink(), 0, 0);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    /** Degrees about +y that carry the north face to {@code face}. */
    private static float turn(Direction face) {
        return switch (face) {
            case SOUTH -> 180f;
            case WEST -> 90f;
            case EAST -> -90f;
            default -> 0f;
        };
    }

    private static void box(VertexConsumer buf, PoseStack pose, float x0, float y0, float z0,
                            float x1, float y1, float z1, int argb, int light) {
        // The box takes the whole sprite of rim texture 0, with its colour set by argb.
        TextureAtlasSprite s = Sprites.block(TankRims.texture(0));
        PoseStack.Pose p = pose.last();
        float u0 = s.getU0(), u1 = s.getU1(), v0 = s.getV0(), v1 = s.getV1();
        // front (north), back, top, bottom, west, east
        quad(buf, p, argb, light, u0, v0, u1, v1, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        quad(buf, p, argb, light, u0, v0, u1, v1, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(buf, p, argb, light, u0, v0, u1, v1, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(buf, p, argb, light, u0, v0, u1, v1, 0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
        quad(buf, p, argb, light, u0, v0, u1, v1, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(buf, p, argb, light, u0, v0, u1, v1, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
    }

    /**
     * Corners a, b, c and d get the UVs bottom-left, bottom-right, top-right and top-left, and all
     * four share one normal.
     */
    private static void quad(VertexConsumer buf, PoseStack.Pose p, int argb, int light,
                             float u0, float v0, float u1, float v1, float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        vertex(buf, p, argb, light, ax, ay, az, u0, v1, nx, ny, nz);
        vertex(buf, p, argb, light, bx, by, bz, u1, v1, nx, ny, nz);
        vertex(buf, p, argb, light, cx, cy, cz, u1, v0, nx, ny, nz);
        vertex(buf, p, argb, light, dx, dy, dz, u0, v0, nx, ny, nz);
    }

    private static void vertex(VertexConsumer buf, PoseStack.Pose p, int argb, int light,
                               float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // The normal goes through the same pose as the position, so the lighting follows the
        // plaque's rotation.
        buf.addVertex(p, x, y, z).setColor(argb).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
    }
}
