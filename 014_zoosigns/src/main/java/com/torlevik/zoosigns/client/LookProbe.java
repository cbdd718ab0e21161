/*
 * Renders living entities into small off-screen textures and reads them back as images, and can
 * also draw them straight into a GUI. Each render call gets a pose from renderState, which turns
 * the live entity for a moment and then restores it. It then submits the entity through the game's
 * feature dispatcher, with the output redirected to a Probe cached per size. The resulting images
 * are checked by Framing.of, broken, empty and difference, which all read the fixed SIZE grid
 * through abgr. Failures are caught, logged once per entity type in FAILED, and returned as a null
 * image.
 */
package com.torlevik.zoosigns.client;

import com.torlevik.terrariums.client.screen.Gfx;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class LookProbe {
    /**
     * Edge length of the default probe image; Framing coordinates and the image checks below all
     * assume this grid.
     */
    public static final int SIZE = 96;

    /**
     * One Probe per requested pixel size, created on first use and reused by later renders of that
     * size.
     */
    private static final Map<Integer, Probe> PROBES = new HashMap<>();
    private static final Vector4f CLEAR = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    /**
     * Entity types already logged as failing, so each type warns only once however often it is
     * redrawn.
     */
    private static final Set<EntityType<?>> FAILED = new HashSet<>();

    private LookProbe() {
    }

    /**
     * A zoom factor and the point, in SIZE-grid pixels, where the middle of the body should land.
     */
    public record Framing(float zoom, float x, float y) {
        public static final Framing NONE = new Framing(1.0F, SIZE / 2.0F, SIZE / 2.0F);

        /**
         * Finds the box of pixels with non-zero alpha, picks a zoom that fills 75% of the grid
         * (clamped to 1..4), and moves the box centre to the grid centre. For a box x 36..59, y
         * 40..71 (24 by 32): zoom = min(72/24, 72/32) = 2.25, dx = 0, dy = 56 - 48 = 8, giving
         * (2.25, 48, 30).
         */
        public static Framing of(NativeImage probe) {
            int left = SIZE, top = SIZE, right = -1, bottom = -1;
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    if ((abgr(probe, x, y) >>> 24) == 0) continue;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
            // No visible pixel, so keep the unzoomed default.
            if (right < 0) return NONE;
            float width = right - left + 1.0F;
            float height = bottom - top + 1.0F;
            float zoom = Math.max(1.0F, Math.min(4.0F, Math.min(SIZE * 0.75F / width, SIZE * 0.75F / height)));
            float dx = (left + right + 1.0F) / 2.0F - SIZE / 2.0F;
            float dy = (top + bottom + 1.0F) / 2.0F - SIZE / 2.0F;
            return new Framing(zoom, SIZE / 2.0F - dx * zoom, SIZE / 2.0F - dy * zoom);
        }
    }

    static NativeImage render(LivingEntity mob) {
        return render(mob, Framing.NONE);
    }

    static NativeImage render(LivingEntity mob, Framing framing) {
        return render(mob, framing, 205.0F);
    }

    public static NativeImage render(LivingEntity mob, Framing framing, float yaw) {
        return render(mob, framing, yaw, SIZE);
    }

    /**
     * Draws the mob into an off-screen target of size by size pixels and reads it back. Returns
     * null when the entity has no renderer, when drawing throws, or when the read-back fence does
     * not complete.
     */
    public static NativeImage render(LivingEntity mob, Framing framing, float yaw, int size) {
        Minecraft minecraft = Minecraft.getInstance();
        Probe probe = PROBES.computeIfAbsent(size, Probe::new);
        // reach is the larger of height and 1.2 times width, so a long, low mob is sized by its
        // length. With size 96, zoom 1 and reach 2, scale = 96 * 0.42 / 2 = 20.16 pixels per
        // block; the 0.2 floor stops tiny boxes from blowing up the scale.
        float reach = Math.max(mob.getBbHeight(), mob.getBbWidth() * 1.2F);
        float scale = size * 0.42F * framing.zoom() / Math.max(0.2F, reach);
        // Framing is measured on the SIZE grid, and worldScale converts it to this target, e.g. 2
        // for a 192-pixel probe.
        float worldScale = size / (float) SIZE;

        var encoder = RenderSystem.getDevice().createCommandEncoder();
        // Clearing colour to zero alpha leaves the background transparent, which the alpha checks
        // in Framing.of and empty depend on.
        encoder.clearColorAndDepthTextures(probe.color, 0, probe.depth, 1.0D);

        // The game's projection and model-view are saved here and restored in the finally block,
        // even when rendering throws or renderState returns null.
        RenderSystem.backupProjectionMatrix();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        boolean drawn = true;
        try {
            probe.projection.setupOrtho(-1000.0F, 1000.0F, size, size, true);
            RenderSystem.setProjectionMatrix(probe.projectionBuffer.getBuffer(probe.projection), ProjectionType.ORTHOGRAPHIC);

            // The state is captured before any drawing; a null state skips the read-back and
            // returns null.
            EntityRenderState state = renderState(mob, yaw, 1.0F);
            if (state == null) return null;

            PoseStack pose = new PoseStack();
            // The entity origin is at its feet, so the extra half of the scaled height puts the
            // middle of its height, not its feet, on the framing point.
            pose.translate(framing.x() * worldScale, framing.y() * worldScale + mob.getBbHeight() * scale / 2.0F, 0.0F);
            pose.scale(scale, scale, -scale);
            // A 12-degree tilt, used both in the body pose and, inverted, for the camera
            // orientation below, so the two stay consistent.
            Quaternionf camera = new Quaternionf().rotateX((float) Math.toRadians(-12.0D));
            pose.mulPose(new Quaternionf().rotateZ((float) Math.PI).mul(camera));
            light(minecraft);

            CameraRenderState cam = new CameraRenderState();
            // The camera orientation is the inverse of the tilt, turned a half turn about Y.
            cam.orientation = camera.conjugate(new Quaternionf()).rotateY((float) Math.PI);
            FeatureRenderDispatcher dispatcher = minecraft.gameRenderer.getFeatureRenderDispatcher();
            // This only queues the entity's render nodes; nothing is drawn until renderAllFeatures
            // runs with the outputs redirected.
            submit(minecraft, state, pose, dispatcher.getSubmitNodeStorage(), cam);

            // Redirects the dispatcher's output to the probe textures; the inner finally clears
            // both overrides so later game rendering goes back to its usual target.
            RenderSystem.outputColorTextureOverride = probe.colorView;
            RenderSystem.outputDepthTextureOverride = probe.depthView;
            try {
                dispatcher.renderAllFeatures();
            } finally {
                RenderSystem.outputColorTextureOverride = null;
                RenderSystem.outputDepthTextureOverride = null;
            }
        } catch (RuntimeException | LinkageError crashed) {
            drawn = false;
            if (FAILED.add(mob.getType())) {
                LogUtils.getLogger().warn("Zoo Signs: could not draw a {}", mob.getType(), crashed);
            }
        } finally {
            modelView.popMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
        // Read-back happens after the matrices are restored, and only when drawing did not fail.
        return drawn ? probe.read(encoder) : null;
    }

    public static void drawMob(Gfx gfx, LivingEntity mob, float cx, float cy, float size, float yaw) {
        drawMob(gfx, mob, cx, cy, size, yaw, 1.0F);
    }

    /**
     * Draws straight into the GUI instead of into a texture. Local (cx, cy) is mapped through the
     * current pose, and the length of the pose's first column gives its scale. The clip box is
     * centred on the mapped point and reaches size times that scale on each side. If no render
     * state can be built, nothing is drawn.
     */
    public static void drawMob(Gfx gfx, LivingEntity mob, float cx, float cy, float size, float yaw, float animTick) {
        EntityRenderState state;
        try {
            state = renderState(mob, yaw, animTick);
        } catch (RuntimeException | LinkageError gone) {
            return;
        }
        if (state == null) return;
        float reach = Math.max(mob.getBbHeight(), mob.getBbWidth() * 1.2F);
        // Here scale fits reach into size: with size 30 and reach 1.5, that is 20 units per block.
        float scale = size / Math.max(0.2F, reach);

        Matrix3x2fStack pose = gfx.raw().pose();
        Vector2f center = pose.transformPosition(new Vector2f(cx, cy));
        float screenScale = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01());
        float half = size * screenScale;

        Quaternionf camera = new Quaternionf().rotateX((float) Math.toRadians(-12.0D));
        Quaternionf body = new Quaternionf().rotateZ((float) Math.PI).mul(camera);
        gfx.raw().entity(state, scale * screenScale,
                new Vector3f(0.0F, mob.getBbHeight() / 2.0F, 0.0F), body, camera,
                (int) Math.floor(center.x - half), (int) Math.floor(center.y - half),
                (int) Math.ceil(center.x + half), (int) Math.ceil(center.y + half));
    }

    /**
     * Builds a render state as if the mob faced yaw, with level pitch and no name tag. Current and
     * previous rotations are both set, so interpolation at any animTick yields exactly yaw. The
     * finally block puts all nine saved values back, so the live entity is unchanged even when
     * createRenderState throws. Shadows and the name tag are removed from the copy, and its light
     * value is replaced by a fixed constant.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static EntityRenderState renderState(LivingEntity mob, float yaw, float animTick) {
        EntityRenderer idle = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mob);
        // No renderer for this entity; callers treat null as nothing to draw.
        if (idle == null) return null;

        float oldBodyYaw = mob.yBodyRot;
        float oldOldBodyYaw = mob.yBodyRotO;
        float oldYaw = mob.getYRot();
        float oldOldYaw = mob.yRotO;
        float oldPitch = mob.getXRot();
        float oldOldPitch = mob.xRotO;
        float oldHeadYaw = mob.yHeadRot;
        float oldOldHeadYaw = mob.yHeadRotO;
        boolean oldTagShown = mob.isCustomNameVisible();
        mob.yBodyRot = mob.yBodyRotO = yaw;
        mob.setYRot(yaw);
        mob.yRotO = yaw;
        mob.setXRot(0.0F);
        mob.xRotO = 0.0F;
        mob.yHeadRot = mob.yHeadRotO = yaw;
        mob.setCustomNameVisible(false);
        try {
            EntityRenderState captured = idle.createRenderState(mob, animTick);
            captured.shadowPieces.clear();
            captured.nameTag = null;
            captured.lightCoords = 0xF000F0;
            return captured;
        } finally {
            mob.yBodyRot = oldBodyYaw;
            mob.yBodyRotO = oldOldBodyYaw;
            mob.setYRot(oldYaw);
            mob.yRotO = oldOldYaw;
            mob.setXRot(oldPitch);
            mob.xRotO = oldOldPitch;
            mob.yHeadRot = oldHeadYaw;
            mob.yHeadRotO = oldOldHeadYaw;
            mob.setCustomNameVisible(oldTagShown);
        }
    }

    /**
     * Applies the renderer's own render offset inside a push/pop, so the caller's pose is
     * unchanged afterwards, then queues the entity into collector.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void submit(
            Minecraft minecraft,
            EntityRenderState state,
            PoseStack pose,
            SubmitNodeCollector collector,
            CameraRenderState camera
    ) {
        EntityRenderer renderer = minecraft.getEntityRenderDispatcher().getRenderer(state);
        Vec3 offset = renderer.getRenderOffset(state);
        pose.pushPose();
        pose.translate(offset.x(), offset.y(), offset.z());
        renderer.submit(state, pose, collector, camera);
        pose.popPose();
    }

    /**
     * Off-screen colour and depth targets plus a mappable read-back buffer for one image size,
     * each with its own projection.
     */
    private static final class Probe {
        final int size;
        final GpuTexture color;
        final GpuTexture depth;
        final GpuTextureView colorView;
        final GpuTextureView depthView;
        final GpuBuffer readback;
        final Projection projection = new Projection();
        final ProjectionMatrixBuffer projectionBuffer = new ProjectionMatrixBuffer("Zoo Signs look probe");

        Probe(int size) {
            GpuDevice device = RenderSystem.getDevice();
            this.size = size;
            int usage = GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_COPY_DST
                    | GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING;
            color = device.createTexture(() -> "Zoo Signs look probe", usage, TextureFormat.RGBA8, size, size, 1, 1);
            colorView = device.createTextureView(color);
            // Only the colour texture is copied out; depth takes the main render target's depth
            // format.
            depth = device.createTexture(() -> "Zoo Signs look probe depth",
                    GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_RENDER_ATTACHMENT,
                    Minecraft.getInstance().getMainRenderTarget().getDepthTexture().getFormat(), size, size, 1, 1);
            depthView = device.createTextureView(depth);
            // Sized for one full image, e.g. 96 * 96 * 4 = 36,864 bytes for the default probe in
            // RGBA8.
            readback = device.createBuffer(() -> "Zoo Signs look probe read-back", GpuBuffer.USAGE_MAP_READ | GpuBuffer.USAGE_COPY_DST,
                    (long) size * size * color.getFormat().pixelSize());
        }

        /**
         * Queues a copy of the colour texture into readback and waits on a fence for it, returning
         * null if the fence reports not complete. Otherwise it maps the buffer and copies every
         * pixel into a new NativeImage for the caller.
         */
        NativeImage read(CommandEncoder encoder) {
            encoder.copyTextureToBuffer(color, readback, 0L, () -> {
            }, 0);
            try (GpuFence fence = encoder.createFence()) {
                if (!fence.awaitCompletion(-1L)) return null;
            }
            int pixelSize = color.getFormat().pixelSize();
            NativeImage image = new NativeImage(size, size, false);
            try (GpuBuffer.MappedView mapped = encoder.mapBuffer(readback, true, false)) {
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        int encoded = mapped.data().getInt((x + y * size) * pixelSize);
                        // GPU rows come bottom-up; flip them into image order
                        image.setPixelABGR(x, size - y - 1, encoded);
                    }
                }
            }
            return image;
        }
    }

    // A picture counts as broken when a noticeable share of it is the magenta missing-texture colour
    static boolean broken(NativeImage image) {
        int visible = 0;
        int missingTexture = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int abgr = abgr(image, x, y);
                // Pixels with alpha below 32 are treated as background.
                if (abgr >>> 24 < 32) continue;
                visible++;
                int red = abgr & 0xFF;
                int green = abgr >> 8 & 0xFF;
                int blue = abgr >> 16 & 0xFF;
                // A pixel matches when red and blue are both strong and close together and green
                // is low.
                if (red > 120 && blue > 120 && green < red / 4 && Math.abs(red - blue) < 40)
                    missingTexture++;
            }
        }
        // Needs at least 6 such pixels and more than 1 in 25 of the visible ones: 6 out of 100
        // visible counts (150 > 100), 6 out of 200 does not.
        return missingTexture >= 6 && missingTexture * 25 > visible;
    }

    /**
     * Texture from the mob's current render state, or null for non-living renderers or when
     * building the state throws.
     */
    static Identifier texture(LivingEntity mob) {
        try {
            var renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mob);
            if (renderer instanceof LivingEntityRenderer<?, ?, ?> living) {
                EntityRenderState state = renderer.createRenderState(mob, 1.0F);
                @SuppressWarnings({"rawtypes", "unchecked"})
                var texture = ((LivingEntityRenderer) living).getTextureLocation((LivingEntityRenderState) state);
                return texture;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return null;
    }

    /**
     * Either field may be null when none of the listed names exists; submerge then skips it.
     */
    private static final java.lang.reflect.Field IN_WATER = entityField("wasTouchingWater", "f_19798_");
    private static final java.lang.reflect.Field EYE_IN_WATER = entityField("wasEyeInWater", "f_19800_");

    // Tries each field name in turn, so both mapped and SRG runtimes are covered
    private static java.lang.reflect.Field entityField(String... names) {
        for (String name : names) {
            try {
                var field = Entity.class.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException | RuntimeException notThisOne) {
            }
        }
        return null;
    }

    /**
     * Water creatures are recognised by class, or by the spawn category name compared as text.
     */
    public static boolean aquatic(LivingEntity mob) {
        String category = mob.getType().getCategory().name();
        return mob instanceof WaterAnimal
                || category.startsWith("WATER")
                || category.contains("UNDERGROUND_WATER")
                || category.equals("AXOLOTLS");
    }

    /**
     * Sets the touching-water and eye-in-water flags through reflection; fields that were not
     * found are skipped.
     */
    public static void submerge(LivingEntity mob) {
        try {
            if (IN_WATER != null) IN_WATER.setBoolean(mob, true);
            if (EYE_IN_WATER != null) EYE_IN_WATER.setBoolean(mob, true);
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * Empty means fewer than 24 pixels with alpha of at least 32; the scan stops at the 24th.
     */
    static boolean empty(NativeImage image) {
        int visible = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (abgr(image, x, y) >>> 24 >= 32 && ++visible >= 24) return false;
            }
        }
        return true;
    }

    /**
     * Read from the zoosigns.probelight system property. 0, 1 and 2 pick the entries below, and
     * any other value, including the default 3, uses ITEMS_FLAT. Being public and non-final, it
     * can be changed at run time.
     */
    public static int lightMode = Integer.getInteger("zoosigns.probelight", 3);

    private static void light(Minecraft minecraft) {
        Lighting lighting = minecraft.gameRenderer.getLighting();
        Lighting.Entry entry = switch (lightMode) {
            case 0 -> Lighting.Entry.ENTITY_IN_UI;
            case 1 -> Lighting.Entry.ITEMS_3D;
            case 2 -> Lighting.Entry.LEVEL;
            default -> Lighting.Entry.ITEMS_FLAT;
        };
        lighting.setupFor(entry);
    }

    /**
     * Decremented once per copy: -1000, -1001, and so on; never reset.
     */
    private static int nextCopyId = -1000;

    // Display copies get negative ids so they never share an id with a real entity
    public static <T extends Entity> T displayCopy(T entity) {
        if (entity != null) entity.setId(nextCopyId--);
        return entity;
    }

    /**
     * Copies pixel by pixel into an ARGB BufferedImage and encodes that as PNG bytes.
     */
    public static byte[] png(NativeImage image) throws IOException {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) copy.setRGB(x, y, image.getPixel(x, y));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(copy, "png", out);
        return out.toByteArray();
    }

    /**
     * Channel order for the image checks: red in the low byte, alpha in the top byte.
     */
    public static int abgr(NativeImage image, int x, int y) {
        return ARGB.toABGR(image.getPixel(x, y));
    }

    /**
     * Counts pixels whose summed absolute channel difference exceeds 40. For example, red 15,
     * green 20 and alpha 10 apart gives 45, which counts.
     */
    static int difference(NativeImage first, NativeImage second) {
        int differing = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int a = abgr(first, x, y), b = abgr(second, x, y);
                int delta = Math.abs((a & 255) - (b & 255))
                        + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
                        + Math.abs((a >> 16 & 255) - (b >> 16 & 255))
                        + Math.abs((a >>> 24) - (b >>> 24));
                if (delta > 40) differing++;
            }
        }
        return differing;
    }
}
