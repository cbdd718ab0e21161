// Stand-in for Mojang's VertexConsumer (not served here): the vertex-building interface; the convenience forms transform by the pose and forward to the basic setters.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(nx, ny, nz);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }

    default VertexConsumer setLight(int packed) { return setUv2(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    default VertexConsumer setOverlay(int packed) { return setUv1(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f v) {
        return addVertex(pose, v.x, v.y, v.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, Vector3f n) {
        return setNormal(pose, n.x, n.y, n.z);
    }

    /** Emits the quad's four corners, transformed by the pose, with the instance's colour, light and overlay. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        Vector3f n = new Vector3f(quad.direction().getStepX(), quad.direction().getStepY(), quad.direction().getStepZ());
        for (int i = 0; i < 4; i++) {
            var p = quad.position(i);
            long uv = quad.packedUV(i);
            Vector3f at = pose.pose().transformPosition(p.x(), p.y(), p.z(), new Vector3f());
            Vector3f nn = pose.transformNormal(n, new Vector3f());
            addVertex(at.x, at.y, at.z, instance.color(), UVPair.unpackU(uv), UVPair.unpackV(uv),
                    instance.overlayCoords(), instance.lightCoords(), nn.x, nn.y, nn.z);
        }
    }

    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, float a,
            int light, int overlay) {
        QuadInstance instance = new QuadInstance();
        instance.setColor((int) (a * 255) << 24 | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255));
        instance.setLightCoords(light);
        instance.setOverlayCoords(overlay);
        putBakedQuad(pose, quad, instance);
    }
}
