// Stand-in for Mojang's CommandEncoder (not served here): GPU commands that do nothing; copies run their callback at once, mapping gives the buffer's bytes.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.textures.GpuTexture;

public class CommandEncoder {
    public void clearColorTexture(GpuTexture texture, int colour) {}

    public void clearColorAndDepthTextures(GpuTexture colour, int clear, GpuTexture depth, double depthValue) {}

    public void clearDepthTexture(GpuTexture depth, double value) {}

    /**
     * Copies no texels and runs done at once, so a buffer mapped afterwards reads zeros, unlike
     * Minecraft's encoder, which runs done after the GPU copy finishes.
     */
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable done, int mip) {
        done.run();
    }

    public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
        ByteBuffer data = buffer.memory().duplicate();
        return new GpuBuffer.MappedView() {
            @Override public ByteBuffer data() { return data; }
            @Override public void close() {}
        };
    }

    public GpuFence createFence() {
        return new GpuFence() {
            @Override public boolean awaitCompletion(long timeout) { return true; }
            @Override public void close() {}
        };
    }
}
