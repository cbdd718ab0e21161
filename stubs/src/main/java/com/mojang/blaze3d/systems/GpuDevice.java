// Stand-in for Mojang's GpuDevice (not served here): makes textures, views, buffers and encoders that do nothing on a GPU.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public class GpuDevice {
    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height,
            int depth, int mips) {
        return new GpuTexture(label.get(), format, width, height, depth, mips);
    }

    public GpuTexture createTexture(String label, int usage, TextureFormat format, int width, int height,
            int depth, int mips) {
        return new GpuTexture(label, format, width, height, depth, mips);
    }

    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new GpuBuffer(usage, size); }

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }

    public String getBackendName() { return "none"; }
    public String getRenderer() { return "stand-in"; }
    /**
     * A fixed value in this stub; Minecraft's device reports the driver's limit.
     */
    public int getMaxTextureSize() { return 16384; }
}
