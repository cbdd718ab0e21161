// Stand-in for Mojang's GpuBuffer (not served here): a GPU buffer as plain zeroed memory; mapping gives its bytes.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_HINT_CLIENT_STORAGE = 4;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final int usage;
    private final ByteBuffer memory;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.memory = ByteBuffer.allocate((int) Math.min(Integer.MAX_VALUE, size));
    }

    public int usage() { return usage; }
    public long size() { return memory.capacity(); }
    public ByteBuffer memory() { return memory; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size()); }

    /**
     * Frees nothing, and memory() stays readable after close in this stub, unlike Minecraft's
     * buffer, which releases its GPU storage.
     */
    @Override
    public void close() {}

    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override
        void close();
    }
}
