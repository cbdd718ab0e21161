// Stand-in for Minecraft's ProjectionMatrixBuffer (not served here): packs a projection into a (memory-only) GPU buffer slice.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;

public class ProjectionMatrixBuffer implements AutoCloseable {
    private final String label;
    private final GpuBuffer buffer = new GpuBuffer(GpuBuffer.USAGE_UNIFORM, 64);

    public ProjectionMatrixBuffer(String label) { this.label = label; }

    public GpuBufferSlice getBuffer(Projection projection) {
        projection.getMatrix(new Matrix4f()).get(buffer.memory().clear());
        return buffer.slice();
    }

    public GpuBufferSlice getBuffer(Matrix4f matrix) {
        matrix.get(buffer.memory().clear());
        return buffer.slice();
    }

    @Override
    public void close() {}
}
