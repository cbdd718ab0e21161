package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.terrariums.habitat.ShapeClip;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Buffer source that wraps every fetched buffer in a {@link ClipConsumer}, clipping geometry
 * against a solid given in camera space.
 */
public final class ClipBuffers implements MultiBufferSource {
    private final MultiBufferSource inner;
    private final ShapeClip.Solid solid;
    /**
     * Keyed by identity: each RenderType instance gets one wrapper, and repeat fetches return it,
     * so flush reaches everything drawn.
     */
    private final Map<RenderType, ClipConsumer> made = new IdentityHashMap<>();

    public ClipBuffers(MultiBufferSource inner, ShapeClip.Solid solid, Matrix4f pose) {
        this.inner = inner;
        // Planes are transformed once here from a copy of pose. Later changes to that matrix do
        // not affect clipping.
        this.solid = camera(solid, pose);
    }

    /**
     * Carries the solid's planes into camera space: each plane, as the vector
     * {@code (n, -d)}, is multiplied by the inverse transpose of {@code pose}.
     */
    private static ShapeClip.Solid camera(ShapeClip.Solid solid, Matrix4f pose) {
        // Points map as p' = M p, so planes map by M^-T, which keeps q · p equal to q' · p'. A
        // plane n · x = d is carried as (n, -d).
        Matrix4f invT = new Matrix4f(pose).invert().transpose();
        ShapeClip.Convex[] parts = new ShapeClip.Convex[solid.parts().length];
        for (int i = 0; i < parts.length; i++) {
            ShapeClip.Plane[] in = solid.parts()[i].planes();
            ShapeClip.Plane[] out = new ShapeClip.Plane[in.length];
            for (int k = 0; k < in.length; k++) {
                ShapeClip.Plane p = in[k];
                Vector4f v = new Vector4f(p.nx(), p.ny(), p.nz(), -p.d()).mul(invT);
                // The normal is not renormalized. Distances change scale, but the sign of n · x -
                // d at a transformed point does not.
                out[k] = new ShapeClip.Plane(v.x, v.y, v.z, -v.w);
            }
            parts[i] = new ShapeClip.Convex(out);
        }
        return new ShapeClip.Solid(parts);
    }

    @Override
    public SubmitNodeCollector collector() {
        return inner.collector();
    }

    @Override
    public CameraRenderState camera() {
        return inner.camera();
    }

    /** The unclipped source. */
    public MultiBufferSource inner() {
        return inner;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // inner.getBuffer is called only on the first fetch of each type.
        return made.computeIfAbsent(type, t -> new ClipConsumer(inner.getBuffer(t), solid));
    }

    /** Flushes every wrapped consumer fetched so far. */
    public void flush() {
        // Only consumers fetched through this source are flushed.
        for (ClipConsumer c : made.values()) c.flush();
    }
}
