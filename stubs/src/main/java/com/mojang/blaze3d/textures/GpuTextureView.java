// Stand-in for Mojang's GpuTextureView (not served here): a view of a GpuTexture.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) { this.texture = texture; }

    public GpuTexture texture() { return texture; }
    public int getWidth(int mip) { return texture.getWidth(mip); }
    public int getHeight(int mip) { return texture.getHeight(mip); }

    @Override
    public void close() {}
}
