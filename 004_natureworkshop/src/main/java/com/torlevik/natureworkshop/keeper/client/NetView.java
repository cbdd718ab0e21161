package com.torlevik.natureworkshop.keeper.client;

import com.torlevik.natureworkshop.keeper.Netting;
import com.torlevik.terrariums.platform.RenderLevelStageEvent;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1011;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The client's ledger of every creature we know to be netted, and the little routine that wraps
 * each of them in the mesh, quad by quad.
 */
public final class NetView {
    static {
        // Lets the common code hand netting updates to the client.
        Netting.clientNetted = NetView::netted;
    }

    private static final class_2960 MESH =
            new class_2960("natureworkshop", "textures/entity/net_mesh.png");
    /** How many times the mesh texture repeats per block. */
    private static final float PER_BLOCK = 2.0F;
    /** How far the net floats off the creature's own surface. */
    private static final float OFF = 0.022F;

    private NetView() {}

    /**
     * Maps entity id to the world time at which its netting expires.
     */
    private static final Map<Integer, Long> NETTED = new HashMap<>();

    public static void register() {
        RenderLevelStageEvent.listen(NetView::onRender);
    }

    /** Rebuilds this creature's entry from the server's word. */
    static void netted(class_2487 data) {
        class_310 mc = class_310.method_1551();
        // Updates that arrive with no world loaded are dropped.
        if (mc.field_1687 == null) return;
        int ticks = data.method_10550("Ticks");
        // A count of zero or less means the creature has been freed.
        if (ticks <= 0) {
            NETTED.remove(data.method_10550("Entity"));
        } else {
            // Stored as the world time at which the netting runs out.
            NETTED.put(data.method_10550("Entity"), mc.field_1687.method_8510() + ticks);
        }
    }

    /** The only question the rest of the client is allowed to ask. */
    public static boolean netted(class_1297 entity) {
        // Expiry is not checked here. Entries are only pruned while rendering, so an expired entry
        // can still answer true until the next frame.
        return NETTED.containsKey(entity.method_5628());
    }

    private static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (NETTED.isEmpty()) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        long now = mc.field_1687.method_8510();
        // An entry lasts through the tick that equals its expiry. Entries for creatures that have
        // left the world are also dropped before anything is drawn.
        NETTED.entrySet().removeIf(e ->
                e.getValue() < now || mc.field_1687.method_8469(e.getKey()) == null);

        class_243 cam = event.getCamera().method_19326();
        class_4587 pose = event.getPoseStack();
        float partial = event.getPartialTick();
        class_898 dispatcher = mc.method_1561();
        class_4597.class_4598 buffers =
                mc.method_22940().method_23000();
        class_1921 netType = class_1921.method_23578(MESH);

        for (int id : NETTED.keySet()) {
            class_1297 entity = mc.field_1687.method_8469(id);
            // Invisible creatures are skipped but kept in the ledger.
            if (entity == null || entity.method_5767()) continue;
            double x = class_3532.method_16436(partial, entity.field_6014, entity.method_23317()) - cam.field_1352;
            double y = class_3532.method_16436(partial, entity.field_6036, entity.method_23318()) - cam.field_1351;
            double z = class_3532.method_16436(partial, entity.field_5969, entity.method_23321()) - cam.field_1350;

            // The pose is inverted before the dispatcher changes it. What gets undone is just the
            // state shared by every creature this frame.
            Matrix4f back = new Matrix4f(pose.method_23760().method_23761()).invert();
            Matrix3f backNormal = new Matrix3f(pose.method_23760().method_23762()).invert();
            class_4588 out = buffers.getBuffer(netType);
            Vector3f origin = new Vector3f((float) x, (float) y, (float) z);
            Map<String, Mesh> meshes = new HashMap<>();

            class_4597 only = type -> {
                // Layers that do not cling are routed to a sink, so the creature itself is not
                // drawn a second time.
                if (!clings(type)) return NOTHING;
                // One mesh per texture, so each quad is checked against its own skin.
                String picture = pictureOf(type);
                // Layers without a readable image share the "" entry. Skin.of is still given the
                // null, so those quads are drawn unmasked.
                return meshes.computeIfAbsent(picture == null ? "" : picture,
                        key -> new Mesh(out, back, backNormal, origin, Skin.of(picture)));
            };

            // Hit boxes stay off while the net is drawn.
            dispatcher.method_3948(false);
            try {
                dispatcher.method_3954(entity, x, y, z,
                        class_3532.method_16439(partial, entity.field_5982, entity.method_36454()), partial,
                        pose, only, dispatcher.method_23839(entity, partial));
            } catch (RuntimeException | LinkageError skipped) {
                // A model we cannot fit in the net is no worse off for the attempt.
            } finally {
                // Restores the hit box setting from the options instead of from the value it had
                // before.
                dispatcher.method_3948(mc.field_1690.method_42435().method_41753());
                // Runs even after a failure. A vertex left unfinished is added, and any incomplete
                // quad is discarded.
                meshes.values().forEach(Mesh::finish);
            }
        }
        // All nets from this frame are drawn in one batch after the loop.
        buffers.method_22994(netType);
    }

    /**
     * Which of the layers an entity submits are the creature truly wearing, and which are only
     * following it about: shadows, the enchantment glint and glowing eyes are left out. Everything
     * that is not kept is sent on as a buffer that draws nothing at all.
     */
    private static boolean clings(class_1921 type) {
        String name = type.toString();
        // Depends entirely on the wording of the layer's toString. Any layer whose name lacks
        // "entity" is left out.
        return name.contains("entity")
                && !name.contains("shadow") && !name.contains("glint") && !name.contains("eyes");
    }

    /**
     * The one image a render layer has, where it has one at all, read from the layer's
     * {@code toString}.
     */
    private static final Pattern PICTURE =
            Pattern.compile("texture\\[Optional\\[([a-z0-9_.\\-]+:[a-z0-9_./\\-]+)\\]");

    private static @Nullable String pictureOf(class_1921 type) {
        Matcher picture = PICTURE.matcher(type.toString());
        return picture.find() ? picture.group(1) : null;
    }

    /**
     * Which parts of a creature may be netted, worked out from what is actually drawn there.
     *
     * <p>A region's outcome is the same every frame, so it is worked out once and kept.
     */
    private static final class Skin {
        /** Loaded once per texture, shared by every creature that wears it. */
        private static final Map<String, Skin> SKINS = new HashMap<>();

        private final @Nullable class_1011 image;
        private final Map<Long, Integer> seen = new HashMap<>();

        private Skin(@Nullable class_1011 image) { this.image = image; }

        static @Nullable Skin of(@Nullable String picture) {
            // The block atlas's own pixel for that corner is a sliver of terrain, not a skin.
            if (picture == null || picture.contains("atlas")) return null;
            // Failed loads are kept too, so a missing file is never opened a second time.
            return SKINS.computeIfAbsent(picture, Skin::load);
        }

        private static Skin load(String picture) {
            class_2960 id = class_2960.method_12829(picture);
            if (id == null) return new Skin(null);
            try (InputStream in = class_310.method_1551().method_1478().open(id)) {
                return new Skin(class_1011.method_4309(in));
            } catch (Exception notAFile) {
                return new Skin(null);
            }
        }

        /** Whether the skin under this point is opaque rather than air. */
        boolean shows(float u, float v) {
            if (image == null) return true;
            // Clamped so that u = 1.0 lands on the last pixel instead of one past the edge.
            int x = class_3532.method_15340(class_3532.method_15375(u * image.method_4307()), 0, image.method_4307() - 1);
            int y = class_3532.method_15340(class_3532.method_15375(v * image.method_4323()), 0, image.method_4323() - 1);
            // The top byte of the pixel is read as alpha. Anything above 8 out of 255 counts as
            // skin, so faint fringe pixels are treated as air.
            return image.method_4315(x, y) >>> 24 > 0x08;
        }

        /** How much of a stretch of skin is opaque. */
        static final int ALL = 1;
        static final int SOME = 2;
        static final int NONE = 0;

        /**
         * Whether any part of the stretch is skin - and then whether every part of it is.
         */
        int covers(float u0, float v0, float u1, float v1) {
            if (image == null) return ALL;
            int w = image.method_4307();
            int h = image.method_4323();
            int x0 = class_3532.method_15340(class_3532.method_15375(Math.min(u0, u1) * w), 0, w - 1);
            // Uses ceiling minus one so a range that ends exactly on a pixel edge does not take in
            // the next pixel. For example, u1=0.5 on a 64-wide skin gives ceil(32)-1 = 31.
            int x1 = class_3532.method_15340(class_3532.method_15386(Math.max(u0, u1) * w) - 1, 0, w - 1);
            int y0 = class_3532.method_15340(class_3532.method_15375(Math.min(v0, v1) * h), 0, h - 1);
            int y1 = class_3532.method_15340(class_3532.method_15386(Math.max(v0, v1) * h) - 1, 0, h - 1);
            // A flat stretch (u0 == u1) would otherwise end before it starts. It is widened to the
            // single pixel it lies on.
            if (x1 < x0) x1 = x0;
            if (y1 < y0) y1 = y0;

            // Packs the four pixel bounds into 16 bits each, so the key stays unique only while
            // the texture is under 65536 pixels a side. For example, x0=3, y0=5, x1=10, y1=12
            // gives 3 | 5<<16 | 10<<32 | 12<<48.
            long key = (long) x0 | ((long) y0 << 16) | ((long) x1 << 32) | ((long) y1 << 48);
            Integer cached = seen.get(key);
            if (cached != null) return cached;

            boolean any = false;
            boolean gap = false;
            // Scanning stops as soon as both an opaque and a clear pixel have turned up, since the
            // answer can only be SOME from then on.
            for (int y = y0; y <= y1 && !(any && gap); y++) {
                for (int x = x0; x <= x1; x++) {
                    if (image.method_4315(x, y) >>> 24 > 0x08) any = true;
                    else gap = true;
                    if (any && gap) break;
                }
            }
            int out = !any ? NONE : gap ? SOME : ALL;
            seen.put(key, out);
            return out;
        }

        /**
         * Returning 1 without an image keeps the square counts finite. The cutting step is not
         * reached without an image anyway, because covers answers ALL.
         */
        int width() { return image == null ? 1 : image.method_4307(); }
        int height() { return image == null ? 1 : image.method_4323(); }
    }

    /**
     * A {@link class_4588} that takes each quad the creature's model writes and draws the net over
     * it, in texture coordinates relative to the creature.
     *
     * <p>The pose it is handed is the one the dispatcher starts from; it is undone once, so the
     * mesh lines up the same way wherever the creature stands.
     *
     * <p>A quad lying partly over transparent skin is cut into squares, and only the squares over
     * an opaque part of the skin are drawn.
     *
     * <p>Corners are held until a whole quad has arrived. {@link #finish()} brings out whatever is
     * still being held.
     */
    private static final class Mesh implements class_4588 {
        private final class_4588 out;
        private final Matrix4f back;
        private final Matrix3f backNormal;
        private final Vector3f origin;
        private final @Nullable Skin skin;
        private final float[][] face = new float[4][11];
        private int corners;
        private boolean pending;
        private final float[] at = new float[11];

        Mesh(class_4588 out, Matrix4f back, Matrix3f backNormal, Vector3f origin,
             @Nullable Skin skin) {
            this.out = out;
            this.back = back;
            this.backNormal = backNormal;
            this.origin = origin;
            this.skin = skin;
        }

        @Override public class_4588 method_22912(double x, double y, double z) {
            // Defaults for whatever the caller leaves unset.
            pending = true;
            at[0] = (float) x;
            at[1] = (float) y;
            at[2] = (float) z;
            at[3] = 0.0F;
            at[4] = 1.0F;
            at[5] = 0.0F;
            at[6] = 0.0F;
            at[7] = 0.0F;
            // Alpha defaults to 255, so a vertex given no colour still counts as coloured.
            at[8] = 255.0F;
            at[9] = 0.0F;
            // Full brightness.
            at[10] = Float.intBitsToFloat(15728880);
            return this;
        }

        @Override public class_4588 method_1336(int r, int g, int b, int a) {
            at[8] = a;
            return this;
        }

        @Override public class_4588 method_22913(float u, float v) {
            at[6] = u;
            at[7] = v;
            return this;
        }

        @Override public class_4588 method_22917(int u, int v) {
            // Packs the two values as the low and high 16 bits of one int, carried in a float slot
            // without conversion.
            at[9] = Float.intBitsToFloat((u & 0xFFFF) | (v << 16));
            return this;
        }

        @Override public class_4588 method_22921(int u, int v) {
            at[10] = Float.intBitsToFloat((u & 0xFFFF) | (v << 16));
            return this;
        }

        @Override public void method_1344() {
            push();
        }

        @Override public void method_22901(int r, int g, int b, int a) {}

        @Override public void method_35666() {}

        @Override public class_4588 method_22914(float x, float y, float z) {
            at[3] = x;
            at[4] = y;
            at[5] = z;
            return this;
        }

        /** A whole vertex in one call. */
        @Override public void method_23919(float x, float y, float z, float r, float g, float b, float a,
                                           float u, float v, int overlay, int light,
                                           float nx, float ny, float nz) {
            method_22912(x, y, z);
            at[3] = nx;
            at[4] = ny;
            at[5] = nz;
            at[6] = u;
            at[7] = v;
            // Alpha arrives here as 0 to 1 and is scaled to the 0 to 255 range that method_1336
            // stores.
            at[8] = a * 255.0F;
            at[9] = Float.intBitsToFloat(overlay);
            at[10] = Float.intBitsToFloat(light);
            push();
        }

        private void push() {
            // Guards against a second end call for the same vertex, for example after method_23919
            // has already pushed it.
            if (!pending) return;
            pending = false;
            System.arraycopy(at, 0, face[corners], 0, 11);
            // Every fourth corner completes a quad. The counter is reset before the quad is drawn,
            // so the next corner starts a fresh one.
            if (++corners < 4) return;
            corners = 0;

            // Gathered straight off the quad, before a byte of it has been written.
            boolean coloured = false;
            float u0 = Float.MAX_VALUE;
            float v0 = Float.MAX_VALUE;
            float u1 = -Float.MAX_VALUE;
            float v1 = -Float.MAX_VALUE;
            for (float[] c : face) {
                coloured |= c[8] > 0.0F;
                u0 = Math.min(u0, c[6]);
                v0 = Math.min(v0, c[7]);
                u1 = Math.max(u1, c[6]);
                v1 = Math.max(v1, c[7]);
            }
            // A quad whose four corners all have zero alpha adds nothing to the net.
            if (!coloured) return;

            int covers = skin == null ? Skin.ALL : skin.covers(u0, v0, u1, v1);
            if (covers == Skin.NONE) return;
            if (covers == Skin.ALL) {
                for (float[] c : face) emit(c);
                return;
            }

            // Cut the quad into squares, about one per pixel of the skin and at most 64 a side.
            // Each square lives or dies by its centre, so a part is whole or absent and never
            // drawn half-blank.
            float[] a = face[0];
            float[] b = face[1];
            float[] d = face[3];
            // The number of squares along edge a to b is roughly the number of skin pixels that
            // edge spans. For example, a span of 0.25 in u on a 64-wide skin gives 16.
            int n = class_3532.method_15340(Math.round(
                    Math.max(Math.abs(b[6] - a[6]) * skin.width(), Math.abs(b[7] - a[7]) * skin.height())),
                    1, 64);
            int m = class_3532.method_15340(Math.round(
                    Math.max(Math.abs(d[6] - a[6]) * skin.width(), Math.abs(d[7] - a[7]) * skin.height())),
                    1, 64);
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < m; j++) {
                    float s0 = (float) i / n;
                    float s1 = (float) (i + 1) / n;
                    float t0 = (float) j / m;
                    float t1 = (float) (j + 1) / m;
                    float[] mid = point((s0 + s1) / 2.0F, (t0 + t1) / 2.0F);
                    // Only the centre is tested, so a square half over skin is drawn whole or not
                    // at all.
                    if (!skin.shows(mid[6], mid[7])) continue;
                    emit(point(s0, t0));
                    emit(point(s1, t0));
                    emit(point(s1, t1));
                    emit(point(s0, t1));
                }
            }
        }

        /** Where in the quad the point a given share of the way in stands. */
        private float[] point(float s, float t) {
            float[] out = new float[11];
            float w0 = (1.0F - s) * (1.0F - t);
            float w1 = s * (1.0F - t);
            float w2 = s * t;
            float w3 = (1.0F - s) * t;
            // Position, normal, UV and alpha are blended; overlay and light come from the first corner.
            for (int k = 0; k < 9; k++) {
                // The four weights always sum to 1. Indices 0 to 8 cover position, normal, UV and
                // alpha; the blended normal is not renormalised here.
                out[k] = face[0][k] * w0 + face[1][k] * w1 + face[2][k] * w2 + face[3][k] * w3;
            }
            out[9] = face[0][9];
            out[10] = face[0][10];
            return out;
        }

        /** Flush whatever is still being held back: nothing more will ever join it. */
        void finish() {
            push();
            corners = 0;
        }

        private void emit(float[] at) {
            float x = at[0];
            float y = at[1];
            float z = at[2];
            float nx = at[3];
            float ny = at[4];
            float nz = at[5];
            // Back out of the pose, relative to the creature, so the mesh stays put on it.
            Vector3f p = back.transformPosition(new Vector3f(x, y, z)).sub(origin);
            Vector3f n = backNormal.transform(new Vector3f(nx, ny, nz));
            // Projected onto the plane the surface faces most.
            float u;
            float v;
            float ax = Math.abs(n.x);
            float ay = Math.abs(n.y);
            float az = Math.abs(n.z);
            // Ties go to the y plane first, then to x over z, so a surface facing diagonally still
            // gets one fixed projection.
            if (ay >= ax && ay >= az) {
                u = p.x;
                v = p.z;
            } else if (ax >= az) {
                u = p.z;
                v = -p.y;
            } else {
                u = p.x;
                v = -p.y;
            }
            // Lifted off along the surface's own normal so the net sits just outside the skin.
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Dividing by the normal's length makes the lift exactly OFF even when blended normals
            // are not unit length. A zero normal gets no lift at all.
            float k = len < 1.0e-5F ? 0.0F : OFF / len;
            out.method_23919(x + nx * k, y + ny * k, z + nz * k, 1.0F, 1.0F, 1.0F, 1.0F,
                    u * PER_BLOCK, v * PER_BLOCK,
                    Float.floatToRawIntBits(at[9]), Float.floatToRawIntBits(at[10]), nx, ny, nz);
        }
    }

    /**
     * Accepts every call and writes nothing.
     */
    private static final class_4588 NOTHING = new class_4588() {
        public class_4588 method_22912(double x, double y, double z) { return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
        public class_4588 method_22913(float u, float v) { return this; }
        public class_4588 method_22917(int u, int v) { return this; }
        public class_4588 method_22921(int u, int v) { return this; }
        public class_4588 method_22914(float x, float y, float z) { return this; }
        @Override public void method_1344() {}
        public void method_22901(int r, int g, int b, int a) {}
        public void method_35666() {}
    };
}
