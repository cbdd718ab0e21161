package com.torlevik.natureworkshop.keeper.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.torlevik.natureworkshop.NatureWorkshop;
import com.torlevik.natureworkshop.keeper.Netting;
import com.torlevik.terrariums.client.render.FrameBuffers;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a net over netted entities.
 * <p>
 * The entity's own renderer is run through a capturing collector, and every captured quad is
 * re-emitted slightly off the surface with the net texture. Where the entity's texture is
 * partly transparent, the quad is split into a grid and only the opaque cells are kept.
 */
@EventBusSubscriber(modid = "natureworkshop", value = Dist.CLIENT)
public final class NetView {

    private static final Identifier MESH = NatureWorkshop.id("textures/entity/net_mesh.png");

    /** How many times the net texture repeats per block. */
    private static final float PER_BLOCK = 2.0F;

    /** How far the net stands off the surface, along the quad's normal. */
    private static final float OFF = 0.022F;

    /**
     * Entity id to the game time at which its net expires. Entries are pruned each frame in
     * onRender, not when read.
     */
    private static final Map<Integer, Long> NETTED = new HashMap<>();

    /** A consumer that discards everything. */
    private static final VertexConsumer NOTHING = new VertexConsumer() {
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    };

    private NetView() {}

    static {
        // Hands the client-side hook to common code.
        Netting.clientNetted = NetView::netted;
    }

    /**
     * Sets or clears the net on an entity from synced data. Expiry is counted in level game
     * time.
     */
    static void netted(CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        // A missing Ticks or a count of zero or less clears the net, and a missing Entity falls
        // back to id 0. Example: at game time 1000 with Ticks 60 the entry holds 1060 and is still
        // drawn on tick 1060.
        int ticks = data.getIntOr("Ticks", 0);
        if (ticks <= 0) {
            NETTED.remove(data.getIntOr("Entity", 0));
        } else {
            NETTED.put(data.getIntOr("Entity", 0), mc.level.getGameTime() + ticks);
        }
    }

    /** Whether this entity is currently under a net. */
    public static boolean netted(Entity e) {
        // Checks presence only; an expired entry still counts until the next render pass prunes
        // it.
        return NETTED.containsKey(e.getId());
    }

    @SubscribeEvent
    public static void onRender(SubmitCustomGeometryEvent event) {
        if (NETTED.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Drops nets past their expiry and entries whose entity is no longer in the level, before
        // anything is drawn.
        NETTED.entrySet().removeIf(e ->
                e.getValue() < mc.level.getGameTime() || mc.level.getEntity(e.getKey()) == null);

        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        Vec3 cam = camera.pos;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // One buffer set collects every netted entity and is submitted once after the loop.
        FrameBuffers buffers = new FrameBuffers();
        // Cutout drops the mesh texture's transparent texels, so the net shows holes.
        RenderType netType = RenderTypes.entityCutout(MESH);

        for (int id : NETTED.keySet()) {
            Entity e = mc.level.getEntity(id);
            if (e == null || e.isInvisible()) {
                continue;
            }

            // Interpolated position relative to the camera; the pose below starts here, so
            // captured vertices arrive in the same space.
            double x = Mth.lerp(partial, e.xo, e.getX()) - cam.x;
            double y = Mth.lerp(partial, e.yo, e.getY()) - cam.y;
            double z = Mth.lerp(partial, e.zo, e.getZ()) - cam.z;

            // Positions are taken relative to the entity, so the net's pattern follows it.
            Matrix4f back = new Matrix4f();
            // Both matrices are identity, so emit sees captured positions and normals unchanged;
            // subtracting origin alone makes positions entity-relative.
            Matrix3f backNormal = new Matrix3f();
            VertexConsumer out = buffers.getBuffer(netType);
            Vector3f origin = new Vector3f((float) x, (float) y, (float) z);

            // One mesh per texture, so each can check its own texture for transparent parts.
            Map<String, Mesh> meshes = new HashMap<>();
            // Layers with the same texture share one Mesh and one run of corners. Layers with no
            // readable location share the "" key and are netted whole.
            CaptureCollector only = new CaptureCollector(type -> {
                if (!clings(type)) {
                    return null;
                }
                String picture = pictureOf(type);
                return meshes.computeIfAbsent(picture == null ? "" : picture,
                        k -> new Mesh(out, back, backNormal, origin, Skin.of(picture)));
            });

            // The finally block flushes each mesh even when the renderer throws partway, dropping
            // any quad left with fewer than four corners.
            try {
                // A renderer that throws should not take the frame down.
                EntityRenderer renderer = mc.getEntityRenderDispatcher().getRenderer(e);
                // A fresh state for this pass, so the edits below touch only this copy.
                EntityRenderState state = renderer.createRenderState(e, partial);

                // Only the body itself gets the net, not its shadow or name tag.
                state.shadowPieces.clear();
                state.nameTag = null;

                // Starts at identity, so the model lands at the camera-relative position above
                // plus the renderer's own offset.
                PoseStack pose = new PoseStack();
                Vec3 offset = renderer.getRenderOffset(state);
                pose.translate(x + offset.x, y + offset.y, z + offset.z);
                renderer.submit(state, pose, only, camera);
            } catch (RuntimeException | LinkageError ignored) {
                // Skip this entity.
            } finally {
                meshes.values().forEach(Mesh::finish);
            }
        }

        buffers.submit(event.getSubmitNodeCollector());
    }

    /**
     * Which render types get the net: entity layers, except shadows, glint and eyes.
     */
    private static boolean clings(RenderType type) {
        // Decided by substrings of the type's description: an entity cutout type passes, and any
        // type whose name mentions shadow fails.
        String name = type.toString();
        return name.contains("entity") &&
                !name.contains("shadow") &&
                !name.contains("glint") &&
                !name.contains("eyes");
    }

    /** Finds the texture location in a render type's description. */
    private static final Pattern PICTURE =
            Pattern.compile("location=([a-z0-9_.\\-]+:[a-z0-9_./\\-]+)");

    /**
     * The texture a render type draws with, read from its toString, or null if none is found.
     */
    @Nullable
    private static String pictureOf(RenderType type) {
        // Takes the first match, e.g. "location=minecraft:textures/entity/pig.png" gives
        // "minecraft:textures/entity/pig.png". Any character outside the classes ends the match.
        Matcher m = PICTURE.matcher(type.toString());
        return m.find() ? m.group(1) : null;
    }

    /**
     * A texture, and how much of a quad's area is opaque in it.
     */
    private static final class Skin {

        /**
         * One Skin per texture location for the rest of the session, failed loads included, so
         * each texture is read at most once.
         */
        private static final Map<String, Skin> SKINS = new HashMap<>();

        @Nullable
        private final NativeImage image;

        /** Cached coverage results, keyed by pixel box. */
        private final Map<Long, Integer> seen = new HashMap<>();

        private Skin(@Nullable NativeImage image) {
            this.image = image;
        }

        /**
         * The skin for a texture location.
         *
         * @return Null when there is no texture or it is an atlas; such layers are netted in full.
         */
        @Nullable
        static Skin of(@Nullable String picture) {
            // Atlas textures hold many sprites, so per-quad coverage is not checked for them.
            if (picture == null || picture.contains("atlas")) {
                return null;
            }
            return SKINS.computeIfAbsent(picture, Skin::load);
        }

        private static Skin load(String picture) {
            Identifier id = Identifier.tryParse(picture);
            if (id == null) {
                // An unparseable location is cached as a Skin with no image, which counts as
                // opaque everywhere.
                return new Skin(null);
            }
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(id)) {
                return new Skin(NativeImage.read(in));
            } catch (Exception notAFile) {
                // Unreadable texture: treat it as fully opaque.
                return new Skin(null);
            }
        }

        /** Is the texture opaque at this UV? */
        boolean shows(float u, float v) {
            if (image == null) {
                return true;
            }
            // Clamping keeps a u or v of exactly 1.0 on the last texel rather than one past it.
            int x = Mth.clamp(Mth.floor(u * image.getWidth()), 0, image.getWidth() - 1);
            int y = Mth.clamp(Mth.floor(v * image.getHeight()), 0, image.getHeight() - 1);
            // A texel counts as opaque when its top byte, alpha, is above 8.
            return image.getPixel(x, y) >>> 24 > 8;
        }

        int width() {
            return image == null ? 1 : image.getWidth();
        }

        int height() {
            return image == null ? 1 : image.getHeight();
        }

        static final int NONE = 0;
        static final int ALL = 1;
        static final int SOME = 2;

        /**
         * Whether the pixels in the UV box are all transparent, all opaque, or mixed.
         */
        int covers(float u0, float v0, float u1, float v1) {
            if (image == null) {
                return ALL;
            }

            int w = image.getWidth();
            int h = image.getHeight();

            // Texels touched by the box, inclusive. Example: width 64 and u from 0.125 to 0.25
            // give x0 = 8 and x1 = 15, eight texels.
            int x0 = Mth.clamp(Mth.floor(Math.min(u0, u1) * w), 0, w - 1);
            int x1 = Mth.clamp(Mth.ceil(Math.max(u0, u1) * w) - 1, 0, w - 1);
            int y0 = Mth.clamp(Mth.floor(Math.min(v0, v1) * h), 0, h - 1);
            int y1 = Mth.clamp(Mth.ceil(Math.max(v0, v1) * h) - 1, 0, h - 1);

            // A zero-width box, e.g. u0 = u1 = 0.125, gives x1 = 7 below x0 = 8; a single texel is
            // tested instead.
            if (x1 < x0) {
                x1 = x0;
            }
            if (y1 < y0) {
                y1 = y0;
            }

            // The pixel box packed as four 16-bit values
            long key = (long) x0 | (long) y0 << 16 | (long) x1 << 32 | (long) y1 << 48;
            // Keys stay distinct while each coordinate is below 65536. Clamping keeps the
            // coordinates non-negative, so no sign bits spill across fields.
            Integer known = seen.get(key);
            if (known != null) {
                return known;
            }

            boolean any = false;
            boolean gap = false;

            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    if (image.getPixel(x, y) >>> 24 > 8) {
                        any = true;
                    } else {
                        gap = true;
                    }
                    // Once both kinds are seen the answer is SOME, so the rest of the box is not
                    // read.
                    if (any && gap) {
                        break;
                    }
                }
                if (any && gap) {
                    break;
                }
            }

            int out = !any ? NONE : gap ? SOME : ALL;
            seen.put(key, out);
            return out;
        }
    }

    /**
     * Collects the model's quads and re-emits them as net quads.
     * <p>
     * Quads over fully opaque texture are copied whole; quads over partly transparent texture
     * are split into a grid of roughly one cell per texel, keeping only cells whose centre is
     * opaque.
     */
    private static final class Mesh implements VertexConsumer {

        private final VertexConsumer out;
        private final Matrix4f back;
        private final Matrix3f backNormal;
        private final Vector3f origin;

        /** Null when the texture is not checked, and the quads are copied across whole. */
        @Nullable
        private final Skin skin;

        /**
         * Corner layout: 0-2 position, 3-5 normal, 6-7 UV, 8 alpha, 9 overlay and 10 light, the
         * last two as raw int bits.
         */
        private final float[][] face = new float[4][11];
        /**
         * Number of corners stored in face; every fourth completes a quad, in submission order.
         */
        private int corners;

        /** Whether a started vertex has not been stored yet. */
        private boolean pending;
        private final float[] at = new float[11];

        Mesh(VertexConsumer out, Matrix4f back, Matrix3f backNormal, Vector3f origin,
             @Nullable Skin skin) {
            this.out = out;
            this.back = back;
            this.backNormal = backNormal;
            this.origin = origin;
            this.skin = skin;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Builder calls arrive field by field, so starting a vertex first stores the previous
            // one.
            push();
            pending = true;
            at[0] = x;
            at[1] = y;
            at[2] = z;
            // Default normal 0,1,0
            at[3] = 0.0F;
            at[4] = 1.0F;
            at[5] = 0.0F;
            // UV
            at[6] = 0.0F;
            at[7] = 0.0F;
            // Alpha
            at[8] = 0xFF;
            // Overlay, and full-bright light
            at[9] = 0.0F;
            // Packed light 0x00F000F0, block and sky both 15, used when the model sets none.
            at[10] = Float.intBitsToFloat(0x00F000F0 & (15 << 4 | 15 << 20));
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Only alpha is kept. The net is drawn white, and alpha only decides whether a quad is
            // skipped.
            at[8] = a;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            at[8] = argb >>> 24;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            at[6] = u;
            at[7] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Low 16 bits u, high 16 bits v, kept as float bits: (0, 10) packs to 0x000A0000.
            at[9] = Float.intBitsToFloat(u & 0xFFFF | v << 16);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            at[10] = Float.intBitsToFloat(u & 0xFFFF | v << 16);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            at[3] = x;
            at[4] = y;
            at[5] = z;
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlay, int light, float nx, float ny, float nz) {
            // Stores any pending vertex, overwrites the defaults, then stores this one at once.
            addVertex(x, y, z);
            at[3] = nx;
            at[4] = ny;
            at[5] = nz;
            at[6] = u;
            at[7] = v;
            at[8] = color >>> 24;
            at[9] = Float.intBitsToFloat(overlay);
            at[10] = Float.intBitsToFloat(light);
            push();
        }

        private void push() {
            if (!pending) {
                return;
            }
            pending = false;

            System.arraycopy(at, 0, face[corners], 0, 11);
            // A quad is handled only when its fourth corner arrives.
            if (++corners < 4) {
                return;
            }

            corners = 0;

            // A quad drawn at zero alpha everywhere is skipped.
            boolean coloured = false;
            float u0 = Float.MAX_VALUE;
            float v0 = Float.MAX_VALUE;
            float u1 = -Float.MAX_VALUE;
            float v1 = -Float.MAX_VALUE;
            for (float[] c : face) {
                coloured |= c[8] > 0;
                u0 = Math.min(u0, c[6]);
                v0 = Math.min(v0, c[7]);
                u1 = Math.max(u1, c[6]);
                v1 = Math.max(v1, c[7]);
            }
            if (!coloured) {
                return;
            }

            int covers = skin == null ? Skin.ALL : skin.covers(u0, v0, u1, v1);
            if (covers == Skin.NONE) {
                // Nothing opaque under this quad.
                return;
            }
            if (covers == Skin.ALL) {
                for (float[] c : face) {
                    emit(c);
                }
                return;
            }

            // Grid size along each edge, about one cell per texel.
            int n = Mth.clamp(Math.round(Math.max(
                    Math.abs(face[1][6] - face[0][6]) * skin.width(),
                    Math.abs(face[1][7] - face[0][7]) * skin.height())), 1, 64);
            // n follows the edge from corner 0 to 1, m the edge from 0 to 3. Example: an edge
            // spanning 0.125 of a 64-texel width gives 8 cells. The clamp to 1..64 caps a quad at
            // 4096 cells.
            int m = Mth.clamp(Math.round(Math.max(
                    Math.abs(face[3][6] - face[0][6]) * skin.width(),
                    Math.abs(face[3][7] - face[0][7]) * skin.height())), 1, 64);

            for (int i = 0; i < n; i++) {
                for (int j = 0; j < m; j++) {
                    float s0 = (float) i / n;
                    float s1 = (float) (i + 1) / n;
                    float t0 = (float) j / m;
                    float t1 = (float) (j + 1) / m;

                    // Keep the cell if the texture is opaque at its centre.
                    float[] mid = point((s0 + s1) / 2.0F, (t0 + t1) / 2.0F);
                    // A Skin without an image never reaches here, because covers returns ALL for
                    // it.
                    if (!skin.shows(mid[6], mid[7])) {
                        continue;
                    }
                    emit(point(s0, t0));
                    emit(point(s1, t0));
                    emit(point(s1, t1));
                    emit(point(s0, t1));
                }
            }
        }

        // Bilinear interpolation of the quad's corners at (s, t).
        private float[] point(float s, float t) {
            float[] out = new float[11];

            float w0 = (1 - s) * (1 - t);
            float w1 = s * (1 - t);
            float w2 = s * t;
            float w3 = (1 - s) * t;
            // Alpha is blended along with position, normal and UV in slots 0 to 8.
            for (int k = 0; k < 9; k++) {
                out[k] = face[0][k] * w0 + face[1][k] * w1 + face[2][k] * w2 + face[3][k] * w3;
            }

            // Packed overlay and light cannot be blended; take the first corner's.
            out[9] = face[0][9];
            out[10] = face[0][10];
            return out;
        }

        void finish() {
            push();
            // Drops a quad left with one to three corners, so the next use starts with a fresh
            // quad.
            corners = 0;
        }

        private void emit(float[] c) {
            float x = c[0];
            float y = c[1];
            float z = c[2];
            float nx = c[3];
            float ny = c[4];
            float nz = c[5];

            // Position relative to the entity, used only to place the net texture.
            Vector3f at = back.transformPosition(new Vector3f(x, y, z)).sub(origin);
            Vector3f n = backNormal.transform(new Vector3f(nx, ny, nz));

            float ax = Math.abs(n.x);
            float ay = Math.abs(n.y);
            float az = Math.abs(n.z);
            float u, v;
            // Project the net texture onto the plane the quad mostly faces.
            if (ay >= ax && ay >= az) {
                // Top and bottom faces map x and z. Side faces map their horizontal axis and -y,
                // so v grows downward.
                u = at.x;
                v = at.z;
            } else if (ax >= az) {
                u = at.z;
                v = -at.y;
            } else {
                u = at.x;
                v = -at.y;
            }

            // Push the vertex out along its normal.
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Dividing by len moves the vertex exactly OFF along the normal whatever its length:
            // normal (0, 2, 0) gives k = 0.011 and a 0.022 lift. A zero normal leaves the vertex
            // in place.
            float k = len < 1.0e-5F ? 0 : OFF / len;

            // PER_BLOCK 2 repeats the mesh every half block: a vertex 1.25 blocks along x gets u =
            // 2.5.
            out.addVertex(x + nx * k, y + ny * k, z + nz * k,
                    0xFFFFFFFF, u * PER_BLOCK, v * PER_BLOCK,
                    Float.floatToRawIntBits(c[9]), Float.floatToRawIntBits(c[10]),
                    nx, ny, nz);
        }
    }
}
