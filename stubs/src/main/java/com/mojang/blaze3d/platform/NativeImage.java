// Stand-in for Mojang's NativeImage (not served here): an in-memory ARGB pixel grid that really stores, reads (PNG via ImageIO) and resamples pixels.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB }

    private final int width;
    private final int height;
    private int[] argb;

    public NativeImage(int width, int height, boolean calloc) {
        this.width = width;
        this.height = height;
        // Java arrays start zeroed, so pixels start at 0 even when calloc is false, unlike
        // Minecraft's image, which then leaves its native memory uninitialised.
        this.argb = new int[width * height];
    }

    /**
     * The format is ignored here; Minecraft's image keeps the format it was given.
     */
    public NativeImage(Format format, int width, int height, boolean calloc) {
        this(width, height, calloc);
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) out.argb[y * out.width + x] = img.getRGB(x, y);
        return out;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new java.io.ByteArrayInputStream(bytes));
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * Always RGBA in this stub, even for an image built with Format.RGB.
     */
    public Format format() { return Format.RGBA; }

    private int at(int x, int y) {
        if (argb == null) throw new IllegalStateException("image closed");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return y * width + x;
    }

    /** ARGB. */
    public int getPixel(int x, int y) { return argb[at(x, y)]; }
    public void setPixel(int x, int y, int colour) { argb[at(x, y)] = colour; }

    private static int swapRB(int c) { return c & 0xFF00FF00 | (c & 0xFF) << 16 | (c >> 16 & 0xFF); }

    public int getPixelABGR(int x, int y) { return swapRB(getPixel(x, y)); }
    public void setPixelABGR(int x, int y, int abgr) { setPixel(x, y, swapRB(abgr)); }
    public int getPixelRGBA(int x, int y) { return getPixelABGR(x, y); }
    public void setPixelRGBA(int x, int y, int abgr) { setPixelABGR(x, y, abgr); }
    public byte getLuminanceOrAlpha(int x, int y) { return (byte) (getPixel(x, y) >>> 24); }

    public void fillRect(int x, int y, int w, int h, int colour) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixel(i, j, colour);
    }

    public int[] getPixels() { return argb.clone(); }

    public void copyFrom(NativeImage other) {
        System.arraycopy(other.argb, 0, argb, 0, Math.min(argb.length, other.argb.length));
    }

    /** Nearest-neighbour resample of a sub-rectangle into {@code out}, filling it whole. */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage out) {
        // Picks the nearest source pixel, where Minecraft's image resamples through
        // stb_image_resize.
        for (int j = 0; j < out.height; j++)
            for (int i = 0; i < out.width; i++)
                out.setPixel(i, j, getPixel(x + i * w / out.width, y + j * h / out.height));
    }

    public void writeToFile(java.io.File file) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, argb, 0, width);
        ImageIO.write(img, "png", file);
    }

    public void writeToFile(java.nio.file.Path path) throws IOException { writeToFile(path.toFile()); }

    public void upload(int level, int x, int y, boolean mipmap) {}

    @Override
    public void close() { argb = null; }
}
