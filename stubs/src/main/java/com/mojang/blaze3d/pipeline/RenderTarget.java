// Stand-in for Mojang's RenderTarget (not served here): a framebuffer with colour and depth textures that hold nothing.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class RenderTarget {
    public int width;
    public int height;
    private final GpuTexture colour;
    private final GpuTexture depth;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.colour = new GpuTexture("main colour", TextureFormat.RGBA8, width, height, 1, 1);
        this.depth = new GpuTexture("main depth", TextureFormat.DEPTH32, width, height, 1, 1);
    }

    public GpuTexture getColorTexture() { return colour; }
    public GpuTexture getDepthTexture() { return depth; }
}
