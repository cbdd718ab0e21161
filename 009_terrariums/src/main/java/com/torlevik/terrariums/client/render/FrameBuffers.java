/*
 * Records vertices written through getBuffer into one in-memory mesh per render type, then replays
 * them later as custom geometry. Callers request a Mesh for a RenderType and write vertices into
 * it. submit walks the map in the order types were first requested, skips empty meshes and hands
 * each remaining mesh's replay method to the collector with a shared identity pose stack. Each
 * Mesh packs a vertex as twelve ints in a growable array, with floats stored as raw bits. replay
 * decodes them into the target consumer using the pose supplied at that moment.
 */
package com.torlevik.terrariums.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class FrameBuffers implements MultiBufferSource {
    /**
     * Static, so one instance is shared by every FrameBuffers and every submission; pushing or
     * altering it would affect all of them.
     */
    private static final PoseStack IDENTITY = new PoseStack();

    /**
     * Insertion order makes submit emit render types in the order they were first requested.
     */
    private final Map<RenderType, Mesh> meshes = new LinkedHashMap<>();

    private final @Nullable SubmitNodeCollector collector;
    private final @Nullable CameraRenderState camera;

    /**
     * Leaves both collector and camera null, so their accessors return null.
     */
    public FrameBuffers() {
        this(null, null);
    }

    public FrameBuffers(@Nullable SubmitNodeCollector collector, @Nullable CameraRenderState camera) {
        this.collector = collector;
        this.camera = camera;
    }

    @Override
    public @Nullable SubmitNodeCollector collector() {
        return this.collector;
    }

    @Override
    public @Nullable CameraRenderState camera() {
        return this.camera;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // Repeated requests for the same type return the same mesh, so vertices from separate
        // calls accumulate in it.
        return this.meshes.computeIfAbsent(type, t -> new Mesh());
    }

    /**
     * True when no type was ever requested, or when every requested mesh still holds zero
     * vertices.
     */
    public boolean isEmpty() {
        for (Mesh mesh : this.meshes.values()) {
            if (!mesh.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    public void submit(SubmitNodeCollector out) {
        for (Map.Entry<RenderType, Mesh> e : this.meshes.entrySet()) {
            Mesh mesh = e.getValue();
            if (!mesh.isEmpty()) {
                // The method reference binds this mesh object itself, so the collector runs replay
                // on it when it draws.
                out.submitCustomGeometry(IDENTITY, e.getKey(), mesh::replay);
            }
        }
    }

    public static final class Mesh implements VertexConsumer {
        /**
         * Ints per vertex; the slot offsets below cover 0 to 11.
         */
        private static final int STRIDE = 12;
        private static final int X = 0;
        private static final int Y = 1;
        private static final int Z = 2;
        private static final int COLOUR = 3;
        private static final int U = 4;
        private static final int V = 5;
        private static final int OVERLAY = 6;
        private static final int LIGHT = 7;
        private static final int NX = 8;
        private static final int NY = 9;
        private static final int NZ = 10;
        private static final int WIDTH = 11;

        /**
         * Initial room for 64 vertices (768 ints).
         */
        private int[] data = new int[12 * 64];
        private int vertices;

        public boolean isEmpty() {
            return this.vertices == 0;
        }

        public int vertexCount() {
            return this.vertices;
        }

        private int base() {
            // Start of the most recent vertex; with 3 vertices it is 24. Every setter writes into
            // this vertex, so setters apply to whatever addVertex created last.
            return (this.vertices - 1) * Mesh.STRIDE;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Grows by doubling before the vertex is counted: at 64 vertices, adding the 65th
            // needs 780 ints, which exceeds 768, so the array becomes 1536 ints.
            if ((this.vertices + 1) * Mesh.STRIDE > this.data.length) {
                this.data = Arrays.copyOf(this.data, this.data.length * 2);
            }

            this.vertices++;

            int b = this.base();
            this.data[b + Mesh.X] = Float.floatToRawIntBits(x);
            this.data[b + Mesh.Y] = Float.floatToRawIntBits(y);
            this.data[b + Mesh.Z] = Float.floatToRawIntBits(z);
            // Defaults: opaque white, zero UV, no overlay, light 0x00F000F0, an up-facing normal
            // and a line width of 1. Setters overwrite only the fields they are given.
            this.data[b + Mesh.COLOUR] = 0xFFFFFFFF;
            this.data[b + Mesh.U] = Float.floatToRawIntBits(0.0F);
            this.data[b + Mesh.V] = Float.floatToRawIntBits(0.0F);
            this.data[b + Mesh.OVERLAY] = OverlayTexture.NO_OVERLAY;
            this.data[b + Mesh.LIGHT] = 0x00F000F0;
            this.data[b + Mesh.NX] = Float.floatToRawIntBits(0.0F);
            this.data[b + Mesh.NY] = Float.floatToRawIntBits(1.0F);
            this.data[b + Mesh.NZ] = Float.floatToRawIntBits(0.0F);
            this.data[b + Mesh.WIDTH] = Float.floatToRawIntBits(1.0F);

            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs as ARGB with each channel masked to 8 bits; (r 255, g 128, b 0, a 255) gives
            // 0xFFFF8000.
            this.data[this.base() + Mesh.COLOUR] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
            return this;
        }

        @Override
        public VertexConsumer setColor(int colour) {
            this.data[this.base() + Mesh.COLOUR] = colour;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            int base = this.base();
            this.data[base + Mesh.U] = Float.floatToRawIntBits(u);
            this.data[base + Mesh.V] = Float.floatToRawIntBits(v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // u goes in the low 16 bits and v in the high 16, matching the packed int that replay
            // passes to setOverlay.
            this.data[this.base() + Mesh.OVERLAY] = u & 0xFFFF | (v & 0xFFFF) << 16;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Same packing as the overlay slot, replayed through setLight.
            this.data[this.base() + Mesh.LIGHT] = u & 0xFFFF | (v & 0xFFFF) << 16;
            return this;
        }

        public VertexConsumer setUv3(float u, float v) {
            // Accepted and discarded, since the vertex layout has no slot for it.
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            int base = this.base();
            this.data[base + Mesh.NX] = Float.floatToRawIntBits(x);
            this.data[base + Mesh.NY] = Float.floatToRawIntBits(y);
            this.data[base + Mesh.NZ] = Float.floatToRawIntBits(z);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            this.data[this.base() + Mesh.WIDTH] = Float.floatToRawIntBits(width);
            return this;
        }

        public void replay(PoseStack.Pose pose, VertexConsumer out) {
            int[] d = this.data;

            // b advances by STRIDE alongside i, so b always equals i * 12.
            for (int i = 0, b = 0; i < this.vertices; i++, b += Mesh.STRIDE) {
                // Positions and normals go through the pose given to replay, not any pose in
                // effect when they were recorded.
                out.addVertex(
                        pose,
                        Float.intBitsToFloat(d[b + Mesh.X]),
                        Float.intBitsToFloat(d[b + Mesh.Y]),
                        Float.intBitsToFloat(d[b + Mesh.Z])
                )
                        .setColor(d[b + Mesh.COLOUR])
                        .setUv(Float.intBitsToFloat(d[b + Mesh.U]), Float.intBitsToFloat(d[b + Mesh.V]))
                        .setOverlay(d[b + Mesh.OVERLAY])
                        .setLight(d[b + Mesh.LIGHT])
                        .setNormal(
                                pose,
                                Float.intBitsToFloat(d[b + Mesh.NX]),
                                Float.intBitsToFloat(d[b + Mesh.NY]),
                                Float.intBitsToFloat(d[b + Mesh.NZ])
                        )
                        .setLineWidth(Float.intBitsToFloat(d[b + Mesh.WIDTH]));
            }
        }
    }
}
