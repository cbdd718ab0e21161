// Stand-in for Mojang's PoseStack (not served here): a real stack of 4x4 pose and 3x3 normal matrices (joml), for callers that compute with it.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() { stack.push(last().copy()); }

    public void popPose() { stack.pop(); }

    public Pose last() { return stack.peek(); }

    public boolean isEmpty() { return stack.size() == 1; }

    public void setIdentity() {
        last().pose.identity();
        last().normal.identity();
    }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(Vector3f v) { translate(v.x, v.y, v.z); }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) p.normal.scale(-1);
            return;
        }
        float ix = 1 / x, iy = 1 / y, iz = 1 / z;
        float cbrt = (float) Math.cbrt(Math.abs(ix * iy * iz));
        p.normal.scale(cbrt * ix, cbrt * iy, cbrt * iz);
    }

    public void mulPose(Quaternionfc q) {
        last().pose.rotate(q);
        last().normal.rotate(q);
    }

    public void rotate(Quaternionfc q) { mulPose(q); }

    public void rotateAround(Quaternionfc q, float x, float y, float z) {
        last().pose.rotateAround(q, x, y, z);
        last().normal.rotate(q);
    }

    public void mulPose(Matrix4f m) {
        // Only the pose matrix changes in this stub; Minecraft's PoseStack also updates the normal
        // matrix when m rotates or scales.
        last().pose.mul(m);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        public Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }

        public Matrix3f normal() { return normal; }

        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }

        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }

        public Vector3f transformNormal(Vector3f v, Vector3f out) {
            return transformNormal(v.x, v.y, v.z, out);
        }

        public void translate(float x, float y, float z) { pose.translate(x, y, z); }

        public void scale(float x, float y, float z) { pose.scale(x, y, z); }

        public void rotate(Quaternionfc q) { pose.rotate(q); normal.rotate(q); }
    }
}
