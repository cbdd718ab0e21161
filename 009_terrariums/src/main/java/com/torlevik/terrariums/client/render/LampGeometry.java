/*
 * Draws the lamp's lens as five flat panes on the unit square at full brightness: four dimmed
 * border strips around a full-colour centre. Each pane is written twice with opposite winding, so
 * it shows from above and below, and takes its colour from a single point of the lens texture. The
 * upright panel helpers build two-sided quads over the whole sprite, with the normal flipped for
 * the back face.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.TankRims;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;

/** Geometry for the lamp's lens. */
public final class LampGeometry {

    private static final float O = -0.001F;

    private LampGeometry() {
    }

    /**
     * The floor lens: a dimmer border of four strips around a full-colour
     * centre, all drawn at full brightness.
     */
    public static void renderLens(int colour, PoseStack pose, VertexConsumer buf) {
        TextureAtlasSprite sprite = Sprites.block(TankRims.texture(0));
        PoseStack.Pose p = pose.last();
        float r = ((colour >> 16) & 0xFF) / 255f;
        float g = ((colour >> 8) & 0xFF) / 255f;
        float b = (colour & 0xFF) / 255f;
        // Block and sky light are both packed at 15, the highest level, so the lens looks the same
        // whatever the world light.
        int full = LightCoordsUtil.pack(15, 15);
        // With m = 0.125 the strips run z 0..0.125 and z 0.875..1 across the full width, then x
        // 0..0.125 and x 0.875..1 over z 0.125..0.875. Together with the centre they tile the
        // square without overlap. k = 0.72 dims the border, so a 0xFF channel comes out at 0.72.
        float lo = 0f, hi = 1f, m = 0.125f, k = 0.72f;
        flat(buf, p, sprite, full, r * k, g * k, b * k, lo, hi, lo, lo + m);
        flat(buf, p, sprite, full, r * k, g * k, b * k, lo, hi, hi - m, hi);
        flat(buf, p, sprite, full, r * k, g * k, b * k, lo, lo + m, lo + m, hi - m);
        flat(buf, p, sprite, full, r * k, g * k, b * k, hi - m, hi, lo + m, hi - m);
        flat(buf, p, sprite, full, r, g, b, lo + m, hi - m, lo + m, hi - m);
    }

    /** One flat two-sided pane just below y=0, coloured from a single point of the lens texture. */
    private static void flat(VertexConsumer buf, PoseStack.Pose p, TextureAtlasSprite sprite, int light,
            float r, float g, float b, float x0, float x1, float z0, float z1) {
        TextureAtlasSprite lens = Sprites.block(Identifier.fromNamespaceAndPath("terrariums", "block/lens"));
        // All four corners share one UV, so every pixel samples the same texel and the pane is
        // that texel tinted by the vertex colour.
        float u = lens.getU(0.125f);
        float v = lens.getV(0.125f);
        // y = -0.002 puts the pane just below the block's floor. These first four corners wind one
        // way.
        vFlat(buf, p, light, r, g, b, x0, -0.002f, z0, u, v);
        vFlat(buf, p, light, r, g, b, x1, -0.002f, z0, u, v);
        vFlat(buf, p, light, r, g, b, x1, -0.002f, z1, u, v);
        vFlat(buf, p, light, r, g, b, x0, -0.002f, z1, u, v);
        // The same corners in reverse order form the back face, so the pane is not culled from
        // either side.
        vFlat(buf, p, light, r, g, b, x0, -0.002f, z1, u, v);
        vFlat(buf, p, light, r, g, b, x1, -0.002f, z1, u, v);
        vFlat(buf, p, light, r, g, b, x1, -0.002f, z0, u, v);
        vFlat(buf, p, light, r, g, b, x0, -0.002f, z0, u, v);
    }

    private static void vFlat(VertexConsumer buf, PoseStack.Pose p, int light, float r, float g, float b,
            float x, float y, float z, float u, float v) {
        buf
                .addVertex(p, x, y, z)
                .setColor(r, g, b, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, 0f, -1f, 0f);
    }

    /** An upright panel spanning two corners. */
    private static void side(VertexConsumer buf, PoseStack.Pose p, TextureAtlasSprite sprite, int light,
            float r, float g, float b, float x0, float y0, float z0, float x1, float y1, float z1,
            float nx, float ny, float nz) {
        // Corners 0 and 1 share the bottom y0, and the top two sit at y1 above them, so the panel
        // stands upright between the two corners.
        quad(buf, p, sprite, light, r, g, b, x0, y0, z0, x1, y0, z1, x1, y1, z1, x0, y1, z0, nx, ny, nz);
    }

    /** A two-sided quad covering the whole sprite. */
    private static void quad(VertexConsumer buf, PoseStack.Pose p, TextureAtlasSprite sprite, int light,
            float r, float g, float b,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            float nx, float ny, float nz) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // The front face winds a, b, c, d with the given normal, with a at the sprite's
        // bottom-left and c at its top-right.
        v(buf, p, light, r, g, b, ax, ay, az, u0, v1, nx, ny, nz);
        v(buf, p, light, r, g, b, bx, by, bz, u1, v1, nx, ny, nz);
        v(buf, p, light, r, g, b, cx, cy, cz, u1, v0, nx, ny, nz);
        v(buf, p, light, r, g, b, dx, dy, dz, u0, v0, nx, ny, nz);
        // The back face runs d, c, b, a with the normal negated, so each side is lit for the way
        // it faces.
        v(buf, p, light, r, g, b, dx, dy, dz, u0, v0, -nx, -ny, -nz);
        v(buf, p, light, r, g, b, cx, cy, cz, u1, v0, -nx, -ny, -nz);
        v(buf, p, light, r, g, b, bx, by, bz, u1, v1, -nx, -ny, -nz);
        v(buf, p, light, r, g, b, ax, ay, az, u0, v1, -nx, -ny, -nz);
    }

    private static void v(VertexConsumer buf, PoseStack.Pose p, int light, float r, float g, float b,
            float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        buf
                .addVertex(p, x, y, z)
                .setColor(r, g, b, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
