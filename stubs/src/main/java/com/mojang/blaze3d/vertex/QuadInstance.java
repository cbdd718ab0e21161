// Stand-in for Mojang's QuadInstance (not served here): the per-draw colour, light and overlay applied to a baked quad.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private int color = 0xFFFFFFFF;
    private int lightCoords;
    private int overlayCoords;

    public void setColor(int argb) { color = argb; }

    /** Multiplies the colour channel by channel with another ARGB colour. */
    public void multiplyColor(int argb) {
        int a = (color >>> 24) * (argb >>> 24) / 255;
        int r = (color >> 16 & 255) * (argb >> 16 & 255) / 255;
        int g = (color >> 8 & 255) * (argb >> 8 & 255) / 255;
        int b = (color & 255) * (argb & 255) / 255;
        color = a << 24 | r << 16 | g << 8 | b;
    }

    public void setLightCoords(int light) { lightCoords = light; }
    public void setOverlayCoords(int overlay) { overlayCoords = overlay; }
    public int color() { return color; }
    public int lightCoords() { return lightCoords; }
    public int overlayCoords() { return overlayCoords; }
}
