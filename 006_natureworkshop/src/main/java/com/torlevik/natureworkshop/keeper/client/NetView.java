package com.torlevik.natureworkshop.keeper.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.keeper.Netting;
import com.torlevik.terrariums.client.render.FrameBuffers;
import com.torlevik.terrariums.platform.SubmitCustomGeometryEvent;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The client view of Netting: draws a net mesh over each netted entity.
 * 
 * The entity's own geometry is captured and re-emitted with the net texture, keeping only
 * the parts its skin texture shows. A quad whose texture is only partly shown is split into
 * a grid and only the cells whose centre is shown are kept.
 */
public final class NetView {
    private NetView() {}

    static {
        // This only runs once NetView is loaded, for example by register(). Until then, clients
        // see nothing as netted.
        Netting.clientNetted = NetView::netted;
    }

    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register((context) -> onRender(new SubmitCustomGeometryEvent(context))); 
    }

    /** The net texture. */
    private static final Identifier MESH = NatureWorkshop.id("textures/entity/net_mesh.png");

    /** Net texture repeats per block; the offset lifts the net off the surface along the normal. */
    private static final float PER_BLOCK = 2f, OFF = 0.022f;

    /** entity id → game-time the net holds until. */
    private static final Map<Integer, Long> NETTED = new HashMap<>();

    /** Applies a netted update: positive ticks set the hold, zero or less clears it. */
    static void netted(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        int ticks = data.getIntOr("Ticks", 0);
        // A message without an Entity entry falls back to id 0.
        if (ticks <= 0) NETTED.remove(data.getIntOr("Entity", 0));
        else NETTED.put(data.getIntOr("Entity", 0), mc.level.getGameTime() + ticks);
    }
    
    /**
     * This does not check expiry. Expired entries are pruned at the start of each render.
     */
    public static boolean netted(Entity e) { return NETTED.containsKey(e.getId()); }

    // --- the render pass ----------------------------------------------------

    /** The texture location inside a render type's description. */
    private static final Pattern PICTURE = Pattern.compile("location=([a-z0-9_.\\-]+:[a-z0-9_./\\-]+)");

    private static void onRender(SubmitCustomGeometryEvent event) {
        if (NETTED.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // Entries are pruned here for expiry and for entities no longer loaded on the client.
        NETTED.entrySet().removeIf(e -> e.getValue() < mc.level.getGameTime() || mc.level.getEntity(e.getKey()) == null);

        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        Vec3 cam = camera.pos;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        FrameBuffers buffers = new FrameBuffers();
        RenderType netType = RenderTypes.entityCutout(MESH);

        for (int id : NETTED.keySet()) {
            Entity e = mc.level.getEntity(id);
            if (e == null || e.isInvisible()) continue;
            // Positions are interpolated between ticks and made relative to the camera, matching
            // what the normal entity render uses.
            double x = Mth.lerp(partial, e.xo, e.getX()) - cam.x;
            double y = Mth.lerp(partial, e.yo, e.getY()) - cam.y;
            double z = Mth.lerp(partial, e.zo, e.getZ()) - cam.z;

            // Both matrices stay identity. emit subtracts origin, so net coordinates are
            // entity-relative and the pattern moves with the entity instead of sliding over it.
            Matrix4f back = new Matrix4f();
            Matrix3f backNormal = new Matrix3f();
            VertexConsumer out = buffers.getBuffer(netType);
            // One mesh per skin texture; render types that are not entity body parts are dropped.
            Vector3f origin = new Vector3f((float) x, (float) y, (float) z);
            Map<String, Mesh> meshes = new HashMap<>();
            // Render types without a readable texture share one mesh with no skin, so all of their
            // quads are kept.
            CaptureCollector only = new CaptureCollector((type) -> {
                if (!clings(type)) return null;
                String picture = pictureOf(type);
                return meshes.computeIfAbsent(picture == null ? "" : picture, (k) -> new Mesh(out, back, backNormal, origin, 
                        Skin.of(picture)));
            });
                try {
                EntityRenderer renderer = mc.getEntityRenderDispatcher().getRenderer(e);
                EntityRenderState state = renderer.createRenderState(e, partial);
                
                state.shadowPieces.clear(); // neither shadow nor name tag gets a net
                state.nameTag = null;

                PoseStack pose = new PoseStack();
                Vec3 offset = renderer.getRenderOffset(state);
                // The renderer's own offset is applied, so the captured geometry lines up with the
                // entity as normally drawn.
                pose.translate(x + offset.x, y + offset.y, z + offset.z);
                renderer.submit(state, pose, only, camera);
            } catch (RuntimeException | LinkageError e1) {
                // A failing renderer only loses its net.
            } finally {
                // Meshes are flushed even after a failure, so the last gathered corner is still
                // emitted.
                meshes.values().forEach(Mesh::finish);
            }

        }
        // All entities' nets go out in one submit after the loop.
        buffers.submit(event.getSubmitNodeCollector());
    }

    private static boolean clings(RenderType type) {
        String name = type.toString();
        // Shadow, enchantment glint and eyes layers are excluded, so they get no net.
        return name.contains("entity") && !name.contains("shadow") && !name.contains("glint") && !name.contains("eyes");
    }

    /** The texture a render type draws with, read out of its description. */
    private static @Nullable String pictureOf(RenderType type) {
        Matcher m = PICTURE.matcher(type.toString());
        return m.find() ? m.group(1) : null;
    }

    /**
     * A skin texture, loaded once and cached, read by alpha to tell where the skin is shown.
     * A texture that cannot be read counts as fully shown.
     */
    private static final class Skin {
        /**
         * Entries are never removed, so each texture is read only once per session, failed reads
         * included.
         */
        private static final Map<String, Skin> SKINS = new HashMap<>();

        private final @Nullable NativeImage image;
        private final Map<Long, Integer> seen = new HashMap<>();

        private Skin(@Nullable NativeImage image) { this.image = image; }

        static @Nullable Skin of(@Nullable String picture) {
            // Atlas textures are not loaded. They return no skin, so every quad counts as shown.
            if (picture == null || picture.contains("atlas")) return null;
            return SKINS.computeIfAbsent(picture, Skin::load);
        }

        private static Skin load(String picture) {
            Identifier id = Identifier.tryParse(picture);
            if (id == null) return new Skin(null);
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(id)) { 
                return new Skin(NativeImage.read(in)); 
            }
            catch (Exception notAFile) { return new Skin(null); /* unreadable: treated as fully shown */ }
        }

        boolean shows(float u, float v) {
            if (image == null) return true;
            // uv is scaled to texels and clamped, so u = 1.0 on a 64-wide image reads column 63,
            // not 64.
            int x = Mth.clamp(Mth.floor(u * image.getWidth()), 0, image.getWidth() - 1);
            int y = Mth.clamp(Mth.floor(v * image.getHeight()), 0, image.getHeight() - 1);
            // A texel counts as shown when its alpha is above 8 out of 255.
            return (image.getPixel(x, y) >>> 24) > 8;
        }

        /**
         * Without an image the size is 1, keeping cell counts at least 1.
         */
        int width() { return image == null ? 1 : image.getWidth(); }
        int height() { return image == null ? 1 : image.getHeight(); }

        static final int NONE = 0, ALL = 1, SOME = 2;

        /**
         * How much of a uv rectangle the texture shows: NONE, ALL, or SOME when mixed.
         * Results are cached per texel rectangle.
         */
        int covers(float u0, float v0, float u1, float v1) {
            if (image == null) return ALL;
            int w = image.getWidth(), h = image.getHeight();
            int x0 = Mth.clamp(Mth.floor(Math.min(u0, u1) * w), 0, w - 1);
            // Taking ceil minus one makes the right edge exclusive. For example, u 0 to 0.5 on 64
            // texels covers columns 0 to 31.
            int x1 = Mth.clamp(Mth.ceil(Math.max(u0, u1) * w) - 1, 0, w - 1);
            int y0 = Mth.clamp(Mth.floor(Math.min(v0, v1) * h), 0, h - 1);
            int y1 = Mth.clamp(Mth.ceil(Math.max(v0, v1) * h) - 1, 0, h - 1);
            // A zero-width rectangle gives x1 < x0; for example, u = 0.5 on 64 texels gives 32 and
            // 31. It is widened to one texel.
            if (x1 < x0) x1 = x0;
            if (y1 < y0) y1 = y0;

            // Each coordinate gets 16 bits, so keys stay distinct for images up to 65536 texels
            // per side.
            long key = (long) x0 | (long) y0 << 16 | (long) x1 << 32 | (long) y1 << 48;
            Integer known = seen.get(key);
            if (known != null) return known;

            boolean any = false, gap = false;
            scan:
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    if ((image.getPixel(x, y) >>> 24) > 8) any = true; else gap = true;
                    // The scan stops once both a shown and a hidden texel have been found, because
                    // the answer can only be SOME.
                    if (any && gap) break scan;
                }
            }
            int out = !any ? NONE : gap ? SOME : ALL;
            seen.put(key, out);
            return out;
        }
    }

    /**
     * Collects an entity's quads and re-emits them as net geometry: a quad the skin shows
     * entirely goes through whole, a partly shown one is split into cells and only shown cells are kept.
     */
    private static final class Mesh implements VertexConsumer {
        private final VertexConsumer out;
        private final Matrix4f back;
        private final Matrix3f backNormal;
        private final Vector3f origin;
        private final @Nullable Skin skin;

        /** the quad being gathered; {@code at} is the corner being built. */
        private final float[][] face = new float[4][11];
        /**
         * corners counts gathered corners from 0 to 3. pending means at holds a corner that has
         * not yet been copied into face.
         */
        private int corners;
        private boolean pending;
        private final float[] at = new float[11];

        Mesh(VertexConsumer out, Matrix4f back, Matrix3f backNormal, Vector3f origin, @Nullable Skin skin) {
            this.out = out;
            this.back = back;
            this.backNormal = backNormal;
            this.origin = origin;
            this.skin = skin;
        }

        // Starts a new corner after flushing the previous one; defaults are an upward normal, opaque and full light.
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // With the builder calls, a corner's attributes arrive after its addVertex, so the
            // previous corner is complete only now.
            push(); 
            pending = true; 
            // Slots are 0 to 2 position, 3 to 5 normal, 6 and 7 uv, 8 alpha, and 9 and 10 overlay
            // and light as raw int bits.
            at[0] = x;
            at[1] = y;
            at[2] = z;
            at[3] = 0;
            at[4] = 1;
            at[5] = 0;
            at[6] = 0;
            at[7] = 0;
            at[8] = 255;
            at[9] = 0;
            at[10] = Float.intBitsToFloat(0xf000f0);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) { at[8] = a; return this; }
        @Override
        public VertexConsumer setColor(int argb) { at[8] = argb >>> 24; return this; }
        @Override
        public VertexConsumer setUv(float u, float v) { at[6] = u; at[7] = v; return this; }
        @Override
        public VertexConsumer setUv1(int u, int v) { at[9] = Float.intBitsToFloat(u & 0xffff | v << 16); return this; }
        @Override
        public VertexConsumer setUv2(int u, int v) { at[10] = Float.intBitsToFloat(u & 0xffff | v << 16); return this; }
        @Override
        public VertexConsumer setNormal(float x, float y, float z) { at[3] = x; at[4] = y; at[5] = z; return this; }
        @Override
        public VertexConsumer setLineWidth(float width) { return this; }
        public VertexConsumer setUv3(float u, float v) { return this; }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx,
                float ny, float nz) {
            addVertex(x, y, z);
            at[3] = nx; at[4] = ny; at[5] = nz; at[6] = u; at[7] = v; at[8] = color >>> 24;
            at[9] = Float.intBitsToFloat(overlay); at[10] = Float.intBitsToFloat(light);
            // The full form supplies everything at once, so the corner is flushed immediately.
            push();
        }

        private void push() {
            if (!pending) return;
            pending = false;
            System.arraycopy(at, 0, face[corners], 0, 11);
            if (++corners < 4) return;
            corners = 0;

            boolean coloured = false;
            float u0 = Float.MAX_VALUE, v0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
            for (float[] c : face) {
                coloured |= c[8] > 0;
                u0 = Math.min(u0, c[6]); v0 = Math.min(v0, c[7]);
                u1 = Math.max(u1, c[6]); v1 = Math.max(v1, c[7]);
            }
            // A quad whose corners all have zero alpha gets no net.
            if (!coloured) return;

            int covers = skin == null ? Skin.ALL : skin.covers(u0, v0, u1, v1);
            if (covers == Skin.NONE) return;
            if (covers == Skin.ALL) {
                for (float[] c : face) emit(c);
                return;
            }

            // Partly shown: split into a grid of about one texel per cell, at most 64 per side,
            // and keep the cells whose centre is shown.
            float[] a = face[0], b = face[1], d = face[3];
            // The cell count along each edge is its longest uv extent in texels. For example, an
            // edge spanning 0.125 in u on a 64-wide skin gives 8 cells. The count is clamped to
            // between 1 and 64.
            int n = Mth.clamp(Math.round(Math.max(Math.abs(b[6] - a[6]) * skin.width(), Math.abs(b[7] - a[7]) * skin.height())), 1, 64), 
            m = Mth.clamp(Math.round(Math.max(Math.abs(d[6] - a[6]) * skin.width(), Math.abs(d[7] - a[7]) * skin.height())), 1, 64);
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < m; j++) {
                    float s0 = (float) i / n, s1 = (float) (i + 1) / n, t0 = (float) j / m, t1 = (float) (j + 1) / m;
                    float[] mid = point((s0 + s1) / 2, (t0 + t1) / 2);
                    if (!skin.shows(mid[6], mid[7])) continue;
                    // Cell corners go out in the same order as the source corners 0, 1, 2 and 3.
                    emit(point(s0, t0));
                    emit(point(s1, t0));
                    emit(point(s1, t1));
                    emit(point(s0, t1));
                }
            }
        }

        /** Bilinear point inside the quad; overlay and light are taken from the first corner. */
        private float[] point(float s, float t) {
            float[] out = new float[11];
            // Corners 0, 1, 2 and 3 sit at (0,0), (1,0), (1,1) and (0,1). At s = t = 0.5 each
            // weight is 0.25.
            float w0 = (1 - s) * (1 - t), w1 = s * (1 - t), w2 = s * t, w3 = (1 - s) * t;
            // Only slots 0 to 8 are blended. Slots 9 and 10 hold packed int bits that blending
            // would garble.
            for (int k = 0; k < 9; k++) {
                out[k] = face[0][k] * w0 + face[1][k] * w1 + face[2][k] * w2 + face[3][k] * w3;
            }
            out[9] = face[0][9];
            out[10] = face[0][10];
            return out;
        }

        void finish() {
            // Flush the last corner and drop any unfinished quad.
            push();
            corners = 0;
        }

        private void emit(float[] c) {
            float x = c[0], y = c[1], z = c[2], nx = c[3], ny = c[4], nz = c[5];
            Vector3f at = back.transformPosition(new Vector3f(x, y, z)).sub(origin);
            Vector3f n = backNormal.transform(new Vector3f(nx, ny, nz));
            float ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z), u, v;
            // Net uv is a planar projection of the entity-relative position, picked by the
            // normal's largest axis.
            if (ay >= ax && ay >= az) {
                u = at.x;
                v = at.z; // top/bottom
            } else if (ax >= az) { 
                u = at.z; 
                v = -at.y; // sides
            } else { 
                u = at.x; 
                v = -at.y; // end caps
            }

            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // The vertex is lifted OFF along the normal whatever the normal's length. For example,
            // (0,2,0) gives k = 0.011, moving it 0.022 up. A near-zero normal gives no lift.
            float k = len < 1e-5f ? 0f : OFF / len;
            // Colour -1 is opaque white. One block of surface gets PER_BLOCK, which is 2, repeats
            // of the net.
            out.addVertex(x + nx * k, y + ny * k, z + nz * k, -1, u * PER_BLOCK, v * PER_BLOCK, 
                Float.floatToRawIntBits(c[9]), Float.floatToRawIntBits(c[10]), nx, ny, nz);
        }
    }
}
