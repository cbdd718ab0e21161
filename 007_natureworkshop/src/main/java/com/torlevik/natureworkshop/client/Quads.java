package com.torlevik.natureworkshop.client;

import com.mojang.blaze3d.vertex.QuadInstance;

/**
 * Per-draw settings for putting a baked quad into a vertex consumer: one colour for all four
 * corners, light and overlay.
 */
public final class Quads {

    private Quads() {}

    /** A quad instance with the given colour (each channel 0 to 1), packed light and overlay. */
    public static QuadInstance instance(float r, float g, float b, float a, int light, int overlay) {
        QuadInstance instance = new QuadInstance();
        instance.setColor(argb(r, g, b, a));
        instance.setLightCoords(light);
        instance.setOverlayCoords(overlay);
        return instance;
    }

    private static int argb(float r, float g, float b, float a) {
        // Alpha goes in the top byte; each channel is at most 255, so the bytes never overlap.
        return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float f) {
        // Clamped to 0..1 first; 1.2 gives 255, and 0.5 gives 127.5, which rounds to 128.
        return Math.round(Math.max(0F, Math.min(1F, f)) * 255F);
    }
}
