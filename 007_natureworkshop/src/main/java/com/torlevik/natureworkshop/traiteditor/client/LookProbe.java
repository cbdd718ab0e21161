package com.torlevik.natureworkshop.traiteditor.client;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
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
import com.torlevik.terrariums.client.render.GhostLevel;
import com.torlevik.terrariums.client.screen.Gfx;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.lwjgl.opengl.GL11;

/**
 * Renders living entities into off-screen pictures and into GUI slots.
 */
public final class LookProbe {

    public static final int SIZE = 96;

    // One probe per picture size, kept between renders.
    private static final Map<Integer, Probe> PROBES = new HashMap<>();

    private LookProbe() {}

    /** Where a mob sits in its picture and how large it is, as found in the picture it was drawn into. */
    public record Framing(float zoom, float x, float y) {
        /** No framing: unzoomed, centred in the slot. */
        public static final Framing NONE = new Framing(1.0F, SIZE / 2.0F, SIZE / 2.0F);

        public static Framing of(NativeImage first) {
            // So that the animal fills the slot rather than being a speck in a fifth of it,
            // and so that where it stands is where it actually is rather than where it was put.
            int minX = SIZE, minY = SIZE, maxX = -1, maxY = -1;
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Any non-zero alpha counts as part of the animal.
                    if ((first.getPixel(x, y) >>> 24) != 0) {
                        minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                    }
                }
            }
            // Nothing was drawn, so the default framing stays.
            if (maxX < 0) {
                return NONE;
            }
            float width = maxX - minX + 1;
            float height = maxY - minY + 1;
            // Fill at most three quarters of the slot, zoomed between 1x and 4x.
            float zoom = Math.max(1.0F, Math.min(4.0F, Math.min(SIZE * 0.75F / width, SIZE * 0.75F / height)));
            float centreX = (minX + maxX + 1) / 2.0F;
            float centreY = (minY + maxY + 1) / 2.0F;
            // Worked example: a mob drawn at the centre whose visible box spans x 30..53 has
            // centreX 42, six pixels left of 48. At zoom 3 that offset grows to 18, so drawing it
            // at 48 + 18 = 66 brings its middle back to 48. The same holds for y.
            return new Framing(zoom, SIZE / 2.0F - (centreX - SIZE / 2.0F) * zoom,
                    SIZE / 2.0F - (centreY - SIZE / 2.0F) * zoom);
        }
    }

    /** Draws the entity unframed. */
    static NativeImage render(LivingEntity entity) {
        return render(entity, Framing.NONE);
    }

    // Failure kinds already warned about, so each is logged once.
    private static final Set<String> SAID = ConcurrentHashMap.newKeySet();

    // Whether the device can read pictures back; null until checked. Vulkan cannot.
    private static Boolean readsBack;

    static void threw(Throwable broken) {
        Throwable root = broken;
        // Stops at a cause that names itself, which would otherwise loop forever.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String kind = root.getClass().getName() + ": " + root.getMessage();
        // With the debug property set, the first three failures are logged in full. Otherwise each
        // distinct root class and message is warned about once, up to 20 kinds. Every call counts
        // in failures.
        if (Boolean.getBoolean("terrariums.traitdebug") && failures < 3) {
            LogUtils.getLogger().info("Trait Editor debug: picture failed", broken);
        } else if (SAID.size() < 20 && SAID.add(kind)) {
            LogUtils.getLogger().warn(
                    "Nature Workshop: an animal's picture could not be drawn ({})", kind, broken);
        }
        failures++;
    }

    static NativeImage render(LivingEntity entity, Framing framing) {
        return render(entity, framing, 205.0F);
    }

    public static NativeImage render(LivingEntity entity, Framing framing, float yaw) {
        return render(entity, framing, yaw, SIZE);
    }

    /**
     * @param size the picture's side; one probe is kept per size.
     */
    public static NativeImage render(LivingEntity entity, Framing framing, float yaw, int size) {
        // Returns null without touching the GPU when the backend cannot read pictures back.
        if (!readsBackNow()) {
            return null;
        }
        // Each distinct size keeps its own textures and buffers from its first use on.
        Probe probe = PROBES.computeIfAbsent(size, Probe::new);
        // Framing is in SIZE-pixel units, and k rescales it, e.g. to 2 for a 192 picture. fit is
        // 0.42 of the side at zoom 1, which is 40.32 for 96.
        float k = size / (float) SIZE;
        float fit = size * 0.42F * framing.zoom();
        float x = framing.x() * k;
        float y = framing.y() * k;
        Posed posed = posed(entity, fit, yaw, 1.0F);
        if (posed == null) {
            return null;       // the entity could not be posed
        }
        try {
            return probe.draw((pose, collector) -> {
                // feetBelow is half the drawn height, so (x, y) marks the middle of the body
                // rather than its feet.
                pose.translate(x, y + posed.feetBelow(), 0.0F);
                pose.scale(posed.scale(), posed.scale(), -posed.scale());
                pose.mulPose(posed.pose());
                submit(posed, pose, collector);
            });
        } catch (RuntimeException | LinkageError broken) {
            threw(broken);
            return null;
        }
    }

    private static boolean readsBackNow() {
        if (readsBack == null) {
            String backend = RenderSystem.getDevice().getBackendName();
            // Decided once per run. A backend with no name counts as able to read back, and the
            // warning is logged only the first time.
            readsBack = backend == null
                    || !backend.toLowerCase(Locale.ROOT).contains("vulkan");
            if (!readsBack) {
                LogUtils.getLogger().warn("Nature Workshop: the Trait Editor's look scan "
                        + "needs the OpenGL graphics API (Video Settings); under Vulkan it "
                        + "cannot read its pictures back");
            }
        }
        return readsBack;
    }

    /** Render targets and read-back buffer for pictures of one size. */
    private static final class Probe {

        private final int size;
        private final GpuTexture colour;
        private final GpuTexture depth;
        private final GpuTextureView colourView;
        private final GpuTextureView depthView;
        private final Projection projection = new Projection();
        private final ProjectionMatrixBuffer projectionBuffer =
                new ProjectionMatrixBuffer("Nature Workshop look probe");
        private final GpuBuffer readBack;

        Probe(int size) {
            this.size = size;
            GpuDevice device = RenderSystem.getDevice();
            this.colour = device.createTexture(() -> "Look probe", 15, TextureFormat.RGBA8, size, size, 1, 1);
            this.colourView = device.createTextureView(colour);
            // Depth target in the main render target's depth format.
            TextureFormat depthFormat = Minecraft.getInstance().getMainRenderTarget().getDepthTexture().getFormat();
            this.depth = device.createTexture(() -> "Look probe depth", 9, depthFormat, size, size, 1, 1);
            this.depthView = device.createTextureView(depth);
            this.readBack = device.createBuffer(() -> "Look probe read-back", 9,
                    (long) size * size * colour.getFormat().pixelSize());
        }

        /** Submits what the picture shows. */
        interface Drawing {
            void draw(PoseStack pose, SubmitNodeCollector collector);
        }

        /** Only whatever is in {@code drawing} is in the picture. */
        NativeImage draw(Drawing drawing) {
            GpuDevice device = RenderSystem.getDevice();
            CommandEncoder encoder = device.createCommandEncoder();
            // Colour clears to 0, fully transparent, so only drawn pixels have alpha. Depth clears
            // to the far value 1.0.
            encoder.clearColorAndDepthTextures(colour, 0, depth, 1.0);

            // Swap in an orthographic projection for the picture; the old one is restored afterwards.
            GpuBufferSlice oldProjection = RenderSystem.getProjectionMatrixBuffer();
            ProjectionType oldType = RenderSystem.getProjectionType();
            projection.setupOrtho(-1000.0F, 1000.0F, size, size, true);
            RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(projection), ProjectionType.ORTHOGRAPHIC);

            Matrix4fStack modelView = RenderSystem.getModelViewStack();
            modelView.pushMatrix();
            modelView.identity();
            try {
                LookProbe.light();

                PoseStack pose = new PoseStack();
                FeatureRenderDispatcher features = Minecraft.getInstance().gameRenderer.getFeatureRenderDispatcher();
                SubmitNodeCollector collector = features.getSubmitNodeStorage();
                drawing.draw(pose, collector);

                // Redirect output into the probe's own targets while the features render.
                RenderSystem.outputColorTextureOverride = colourView;
                RenderSystem.outputDepthTextureOverride = depthView;
                try {
                    features.renderAllFeatures();
                } finally {
                    // Cleared in finally so that a failing render never leaves the game's own
                    // drawing going into the probe's textures.
                    RenderSystem.outputColorTextureOverride = null;
                    RenderSystem.outputDepthTextureOverride = null;
                }
            } finally {
                modelView.popMatrix();
                // The previous projection is put back only when one was set.
                if (oldProjection != null) {
                    RenderSystem.setProjectionMatrix(oldProjection, oldType);
                }
            }

            encoder.copyTextureToBuffer(colour, readBack, 0L, () -> {}, 0);
            // Wait for the copy to finish; OpenGL only (see readsBackNow).
            GL11.glFinish();

            NativeImage image = new NativeImage(size, size, false);
            int block = colour.getFormat().pixelSize();
            try (GpuBuffer.MappedView read = encoder.mapBuffer(readBack, true, false)) {
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // Rows are flipped: the texture's first row is the picture's bottom.
                        image.setPixelABGR(x, size - y - 1, read.data().getInt((x + y * size) * block));
                    }
                }
            }
            return image;
        }
    }

    /** Everything about a posed entity that does not depend on the slot it ends up drawn into. */
    record Posed(EntityRenderer<?, ?> renderer, EntityRenderState state,
                 float scale, float feetBelow, Quaternionf pose, Quaternionf camera) {}

    private static final Set<EntityType<?>> UNPOSED = ConcurrentHashMap.newKeySet();

    private static Posed posed(LivingEntity entity, float fit, float yaw, float partialTick) {
        // Width counts 1.2 times so that long, low animals still fit. Example: a 0.9 by 0.9 box
        // gives extent 1.08, and with fit 40.32 the scale is about 37.3. The 0.2 floor keeps a
        // zero or tiny box from blowing the scale up or dividing by zero.
        float extent = Math.max(entity.getBbHeight(), entity.getBbWidth() * 1.2F);
        float scale = fit / Math.max(0.2F, extent);

        // Half a turn about z stands the model upright in y-down picture space. The 12 degree tilt
        // looks down on it slightly, and submit gives the camera the inverse of this tilt.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX((float) Math.toRadians(-12.0));
        pose.mul(camera);

        @SuppressWarnings("rawtypes")
        EntityRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        if (renderer == null) {
            return null;
        }

        float bodyRot = entity.yBodyRot, bodyRotO = entity.yBodyRotO;
        float yRot = entity.getYRot(), yRotO = entity.yRotO;
        float xRot = entity.getXRot(), xRotO = entity.xRotO;
        float headRot = entity.yHeadRot, headRotO = entity.yHeadRotO;
        boolean nameShown = entity.isCustomNameVisible();
        // Current and previous values are set alike so that any partialTick interpolates to
        // exactly yaw. The finally block puts the originals back, also when posing fails.
        entity.yBodyRotO = entity.yBodyRot = yaw;
        entity.setYRot(yaw);
        entity.yRotO = yaw;
        entity.setXRot(0.0F);
        entity.xRotO = 0.0F;
        entity.yHeadRotO = entity.yHeadRot = yaw;
        entity.setCustomNameVisible(false);
        try {
            try {
                // An entity whose id cannot be read gets one before its render state is built.
                entity.getId();
            } catch (IllegalStateException unassigned) {
                entity.setId(GhostLevel.nextCopyId());
            }
            EntityRenderState state = renderer.createRenderState(entity, partialTick);
            // Full block and sky light, so the picture does not depend on where the entity stands.
            state.lightCoords = 0xF000F0;
            // No shadow or name tag in the picture.
            state.shadowPieces.clear();
            state.nameTag = null;
            return new Posed(renderer, state, scale, entity.getBbHeight() * scale / 2.0F, pose, camera);
        } catch (RuntimeException | LinkageError broken) {
            // Warned about once per entity type.
            failures++;
            if (UNPOSED.add(entity.getType())) {
                LogUtils.getLogger().warn("Nature Workshop: could not pose {} for a picture",
                        entity.getType(), broken);
            }
            return null;
        } finally {
            entity.yBodyRot = bodyRot;
            entity.yBodyRotO = bodyRotO;
            entity.setYRot(yRot);
            entity.yRotO = yRotO;
            entity.setXRot(xRot);
            entity.xRotO = xRotO;
            entity.yHeadRot = headRot;
            entity.yHeadRotO = headRotO;
            entity.setCustomNameVisible(nameShown);
        }
    }

    private static void submit(Posed posed, PoseStack pose, SubmitNodeCollector collector) {
        CameraRenderState camera = new CameraRenderState();
        // The camera faces the model: it uses the inverse of the posing tilt, turned half a turn
        // about y.
        camera.orientation = new Quaternionf(posed.camera()).conjugate().rotateY((float) Math.PI);
        @SuppressWarnings({"rawtypes", "unchecked"})
        EntityRenderer raw = posed.renderer();
        Vec3 offset = raw.getRenderOffset(posed.state());
        pose.pushPose();
        pose.translate(offset.x(), offset.y(), offset.z());
        raw.submit(posed.state(), pose, collector, camera);
        pose.popPose();
    }

    /**
     * Read from a system property. 0, 1 and 2 pick the UI, 3D-item and level lighting, and any
     * other value picks the flat item lighting.
     */
    public static int lightMode = Integer.getInteger("terrariums.probelight", 3);

    private static void light() {
        Lighting lighting = Minecraft.getInstance().gameRenderer.getLighting();
        switch (lightMode) {
            case 0 -> lighting.setupFor(Lighting.Entry.ENTITY_IN_UI);
            case 1 -> lighting.setupFor(Lighting.Entry.ITEMS_3D);
            case 2 -> lighting.setupFor(Lighting.Entry.LEVEL);
            default -> lighting.setupFor(Lighting.Entry.ITEMS_FLAT);
        }
    }

    public static void drawMob(Gfx gfx, LivingEntity entity, float x, float y, float fit, float yaw) {
        drawMob(gfx, entity, x, y, fit, yaw, 1.0F);
    }

    /**
     * @param partialTick the tick fraction to pose the animal at.
     */
    public static void drawMob(Gfx gfx, LivingEntity entity, float x, float y, float fit, float yaw,
                               float partialTick) {
        Posed posed = posed(entity, fit, yaw, partialTick);
        if (posed == null) {
            return;
        }
        // Scale and centre in physical pixels.
        Matrix3x2f m = gfx.raw().pose();
        // The x scale of the GUI pose, so the box is sized in physical pixels. Example: fit 40 at
        // k 2 gives half 68, a box 136 pixels wide.
        float k = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01());
        Vector2f centre = m.transformPosition(x, y, new Vector2f());
        // Square box around the centre, at least 8 units either side.
        float half = Math.max(8.0F, fit * 0.85F) * k;
        int x0 = Math.round(centre.x - half);
        int y0 = Math.round(centre.y - half);
        int x1 = Math.round(centre.x + half);
        int y1 = Math.round(centre.y + half);
        // The current scissor goes with the state so the picture is clipped like the rest of the
        // GUI.
        ScreenRectangle scissor = gfx.raw().peekScissorStack();
        gfx.raw().submitPictureInPictureRenderState(new MobPicture.State(posed, x0, y0, x1, y1, k, scissor,
                PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissor)));
    }

    public static final class MobPicture {

        private MobPicture() {}

        public record State(Posed posed, int x0, int y0, int x1, int y1, float scale,
                            ScreenRectangle scissorArea, ScreenRectangle bounds)
                implements PictureInPictureRenderState {}

        public static final class Renderer extends PictureInPictureRenderer<State> {

            public Renderer(MultiBufferSource.BufferSource bufferSource) {
                super(bufferSource);
            }

            @Override
            public Class<State> getRenderStateClass() {
                return State.class;
            }

            @Override
            protected void renderToTexture(State state, PoseStack pose) {
                LookProbe.light();
                FeatureRenderDispatcher features = Minecraft.getInstance().gameRenderer.getFeatureRenderDispatcher();
                SubmitNodeCollector collector = features.getSubmitNodeStorage();
                // Mirror depth, then pose the model as render() does, at the origin.
                pose.scale(1.0F, 1.0F, -1.0F);
                Posed posed = state.posed();
                pose.translate(0.0F, posed.feetBelow(), 0.0F);
                pose.scale(posed.scale(), posed.scale(), -posed.scale());
                pose.mulPose(posed.pose());
                LookProbe.submit(posed, pose, collector);
                features.renderAllFeatures();
            }

            @Override
            protected float getTranslateY(int height, int guiScale) {
                // Centre the model vertically in the picture.
                return height / 2.0F;
            }

            @Override
            protected String getTextureLabel() {
                return "natureworkshop_mob";
            }
        }
    }

    /** Summed absolute ARGB channel difference above which two pixels count as different. */
    private static final int APART = 40;

    /** Pixels that differ appreciably between two pictures. */
    static int difference(NativeImage a, NativeImage b) {
        int n = 0;
        // Reads a fixed 96 by 96 area, so both pictures must be at least SIZE on a side.
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                // Four channel differences of up to 255 each, 0 to 1020 in all. Example: three
                // channels off by 15 give 45, which counts.
                int d = Math.abs((p & 255) - (q & 255)) + Math.abs((p >> 8 & 255) - (q >> 8 & 255))
                        + Math.abs((p >> 16 & 255) - (q >> 16 & 255)) + Math.abs((p >>> 24) - (q >>> 24));
                if (d > APART) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Red and blue must both exceed this for a pixel to count as magenta. */
    private static final int PINK_RED = 120;

    /**
     * Whether the picture looks like the missing-texture magenta: at least six magenta pixels,
     * and more than one in 25 of the visible ones.
     */
    static boolean broken(NativeImage frame) {
        int flagged = 0;
        int magenta = 0;
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                // After toABGR, red is read from the low byte and blue from the third.
                int p = ARGB.toABGR(frame.getPixel(x, y));
                // Pixels with alpha under 32 are neither counted as visible nor tested.
                if ((p >>> 24) < 32) {
                    continue;
                }
                flagged++;
                int r = p & 255;
                int g = p >> 8 & 255;
                int b = p >> 16 & 255;
                // Example: r 200, b 190, g 30 counts, since 30 is below 200 / 4 = 50 and red and
                // blue are 10 apart.
                if (r > PINK_RED && b > PINK_RED && g < r / 4 && Math.abs(r - b) < 40) {
                    magenta++;
                }
            }
        }
        // Example: with 400 visible pixels, at least 17 must be magenta.
        return magenta >= 6 && magenta * 25 > flagged;
    }

    /** Visible pixels needed before a picture counts as not empty. */
    private static final int PICTURED = 24;

    static int failures;

    /** The texture the entity's renderer would draw it with, or null when that cannot be found. */
    static Identifier texture(LivingEntity entity) {
        try {
            EntityRenderer<?, ?> made = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
            return made instanceof LivingEntityRenderer<?, ?, ?> r
                    ? rendered(r, entity) : null;
        } catch (RuntimeException | LinkageError unknown) {
            return null;
        }
    }

    // Raw types: the renderer's state type is not known here.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Identifier rendered(LivingEntityRenderer<?, ?, ?> made, LivingEntity entity) {
        LivingEntityRenderer renderer = (LivingEntityRenderer<?, ?, ?>) made;
        // Builds a render state at partialTick 1 only to ask it for its texture.
        return renderer.getTextureLocation((LivingEntityRenderState) renderer.createRenderState(entity, 1.0F));
    }

    /** The entity's water flags, looked up by their mapped and SRG names. */
    private static final Field IN_WATER = entityField("wasTouchingWater", "f_19798_");
    private static final Field EYE_IN_WATER = entityField("wasEyeInWater", "f_19800_");

    private static Field entityField(String... names) {
        // The first name that exists wins. When neither exists the field is null, and submerge
        // then skips that flag.
        for (String name : names) {
            try {
                Field f = Entity.class.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // try the next name
            }
        }
        return null;
    }

    /** Whether the entity lives in water, by class or by spawn category. */
    public static boolean aquatic(LivingEntity entity) {
        String category = entity.getType().getCategory().name();
        // The WATER prefix takes the water categories. UNDERGROUND_WATER needs contains, since it
        // does not start with WATER.
        return entity instanceof WaterAnimal || category.startsWith("WATER")
                || category.contains("UNDERGROUND_WATER") || category.equals("AXOLOTLS");
    }

    public static void submerge(LivingEntity entity) {
        try {
            if (IN_WATER != null) {
                IN_WATER.setBoolean(entity, true);
            }
            if (EYE_IN_WATER != null) {
                EYE_IN_WATER.setBoolean(entity, true);
            }
        } catch (IllegalAccessException ignored) {
            // left dry
        }
    }

    /** Whether fewer than {@link #PICTURED} pixels are visible. */
    static boolean empty(NativeImage frame) {
        int flagged = 0;
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                // Returns as soon as the 24th visible pixel is found.
                if ((frame.getPixel(x, y) >>> 24) >= 32 && ++flagged >= PICTURED) {
                    return false;
                }
            }
        }
        return true;
    }
}
