// Stand-in for Mojang's GpuFence (not served here): a fence that is always already passed (no GPU).
package com.mojang.blaze3d.buffers;

public interface GpuFence extends AutoCloseable {
    boolean awaitCompletion(long timeout);

    @Override
    void close();
}
