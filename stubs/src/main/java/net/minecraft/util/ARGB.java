// Stand-in for Minecraft's ARGB (not served here): packed 0xAARRGGBB colour helpers.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 0xFF; }
    public static int green(int c) { return c >> 8 & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }
    public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF; }
    public static int color(int r, int g, int b) { return color(255, r, g, b); }
    public static int color(int alpha, int rgb) { return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF; }
    public static int opaque(int c) { return c | 0xFF000000; }
    public static int transparent(int c) { return c & 0xFFFFFF; }
    public static int white(float alpha) { return as8(alpha) << 24 | 0xFFFFFF; }
    public static int black(float alpha) { return as8(alpha) << 24; }
    public static int as8BitChannel(float v) { return as8(v); }
    public static float from8BitChannel(int v) { return v / 255.0F; }
    public static float alphaFloat(int c) { return alpha(c) / 255.0F; }
    public static float redFloat(int c) { return red(c) / 255.0F; }
    public static float greenFloat(int c) { return green(c) / 255.0F; }
    public static float blueFloat(int c) { return blue(c) / 255.0F; }

    /**
     * Clamps to 0..1 before scaling, so 1.5 gives 255 here; Minecraft's as8BitChannel floors v *
     * 255 without clamping and gives 382.
     */
    private static int as8(float v) { return (int) Math.floor(Math.max(0.0F, Math.min(1.0F, v)) * 255.0F); }

    public static int colorFromFloat(float a, float r, float g, float b) { return color(as8(a), as8(r), as8(g), as8(b)); }

    public static int toABGR(int argb) { return argb & 0xFF00FF00 | (argb & 0xFF0000) >> 16 | (argb & 0xFF) << 16; }

    public static int fromABGR(int abgr) { return toABGR(abgr); }

    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    public static int scaleRGB(int c, float s) {
        return color(alpha(c), Math.min(255, (int) (red(c) * s)), Math.min(255, (int) (green(c) * s)), Math.min(255, (int) (blue(c) * s)));
    }

    public static int lerp(float t, int a, int b) {
        return color(Mth.lerpInt(t, alpha(a), alpha(b)), Mth.lerpInt(t, red(a), red(b)), Mth.lerpInt(t, green(a), green(b)), Mth.lerpInt(t, blue(a), blue(b)));
    }

    public static int average(int a, int b) {
        return color((alpha(a) + alpha(b)) / 2, (red(a) + red(b)) / 2, (green(a) + green(b)) / 2, (blue(a) + blue(b)) / 2);
    }

    public static int greyscale(int c) {
        int g = (int) (red(c) * 0.3F + green(c) * 0.59F + blue(c) * 0.11F);
        return color(alpha(c), g, g, g);
    }
}
