// Stand-in for Mojang's GpuBufferSlice (not served here): a range of a GPU buffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
