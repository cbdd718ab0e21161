// Stand-in for Mojang's GpuTexture (not served here): a texture's label, format and size; holds no pixels.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;
    public static final int USAGE_CUBEMAP_COMPATIBLE = 16;

    private final String label;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private final int depth;
    private final int mipLevels;

    public GpuTexture(String label, TextureFormat format, int width, int height, int depth, int mipLevels) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.mipLevels = mipLevels;
    }

    public String getLabel() { return label; }
    public TextureFormat getFormat() { return format; }
    public int getWidth(int mip) { return width >> mip; }
    public int getHeight(int mip) { return height >> mip; }
    public int getDepthOrLayers() { return depth; }
    public int getMipLevels() { return mipLevels; }
    /**
     * Always false, even after close; Minecraft's texture reports true once it has been closed.
     */
    public boolean isClosed() { return false; }

    @Override
    public void close() {}
}
