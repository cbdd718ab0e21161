// Stand-in for Mojang's RenderSystem (not served here): the render globals (device, projection, model-view stack, output overrides) held as plain values; nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static GpuBufferSlice projection;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static GpuBufferSlice savedProjection;
    private static ProjectionType savedProjectionType;

    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
    public static GpuDevice tryGetDevice() { return DEVICE; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static GpuBufferSlice getProjectionMatrixBuffer() { return projection; }
    public static ProjectionType getProjectionType() { return projectionType; }

    public static void setProjectionMatrix(GpuBufferSlice slice, ProjectionType type) {
        projection = slice;
        projectionType = type;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedProjectionType = projectionType;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        projectionType = savedProjectionType == null ? ProjectionType.PERSPECTIVE : savedProjectionType;
    }

    /**
     * Always true, and assertOnRenderThread never throws; Minecraft's RenderSystem checks the
     * calling thread and throws when the caller is off the render thread.
     */
    public static boolean isOnRenderThread() { return true; }
    public static void assertOnRenderThread() {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void setShaderColor(float r, float g, float b, float a) {}
}
