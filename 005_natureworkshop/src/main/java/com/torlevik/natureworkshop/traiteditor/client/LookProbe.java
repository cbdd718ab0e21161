/*
 * Draws living entities into square images that can be read back, and into boxes on GUI screens,
 * and inspects the pixels of such images. Both paths first call posed, which briefly turns the
 * entity to a requested yaw, builds its render state and works out its scale, then submit, which
 * hands that state to the entity's renderer. Read-back pictures go through one cached Probe per
 * edge length, which sends the game's output to its own textures and copies the colour back into a
 * NativeImage. Framing, broken, empty and difference read images as SIZE squares, and failures are
 * counted and logged through threw.
 */
package com.torlevik.natureworkshop.traiteditor.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.util.ARGB;

public final class LookProbe {
    /**
     * The edge, in pixels, of the square that framings are worked out for and that the pixel
     * checks below scan.
     */
    public static final int SIZE = 96;

    private LookProbe() {
    }

    /**
     * Where and how large an entity is drawn inside a SIZE square: x and y are the screen point
     * the model is placed at, and zoom multiplies the fitted size.
     */
    public record Framing(float zoom, float x, float y) {
        /**
         * Zoom 1 with the model at the square's centre, 48 being half of SIZE.
         */
        public static final Framing NONE = new Framing(1f, 48, 48);

        /** Zooms and centres on the drawing's visible bounds. */
        public static Framing of(com.mojang.blaze3d.platform.NativeImage first) {
            // The bounds start inverted, so the first visible pixel sets both ends and maxX stays
            // -1 when nothing is visible.
            int minX = SIZE;
            int minY = SIZE;
            int maxX = -1;
            int maxY = -1;
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    if ((first.getPixel(x, y) >>> 24) != 0) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            // A fully transparent image has no bounds, so the unzoomed framing is used.
            if (maxX < 0) {
                return NONE;
            }
            float w = maxX - minX + 1;
            float h = maxY - minY + 1;
            // Zooms until the larger side fills three quarters of the square, kept between 1 and
            // 4. For bounds x 40..55 and y 30..69, w is 16 and h is 40; 72/16 is 4.5 and 72/40 is
            // 1.8, so the zoom is 1.8.
            float zoom = Math.max(1f, Math.min(4f, Math.min(SIZE * 0.75f / w, SIZE * 0.75f / h)));
            // Offset of the bounds' centre from the square's centre, with +1 because the max is
            // inclusive. For the bounds above, cx is 0 and cy is 2, so the framing is (1.8, 48,
            // 44.4).
            float cx = (minX + maxX + 1) / 2f - 48f;
            float cy = (minY + maxY + 1) / 2f - 48f;
            return new Framing(zoom, 48f - cx * zoom, 48f - cy * zoom);
        }
    }

    /** One probe per picture size. */
    private static final java.util.Map<Integer, Probe> PROBES = new java.util.HashMap<>();

    /**
     * Draws at SIZE with the default facing and no zoom.
     */
    static com.mojang.blaze3d.platform.NativeImage render(
            net.minecraft.world.entity.LivingEntity entity
    ) {
        return render(entity, Framing.NONE);
    }

    /**
     * Failure kinds already warned about, so each is logged once.
     */
    private static final java.util.Set<String> SAID = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Counts every failed picture or pose since start; threw uses it to limit debug logging.
     */
    static int failures;

    /** Logs a failed picture, once per root cause. */
    static void threw(Throwable broken) {
        // Walks the cause chain to its last link, stopping at a cause that points to itself so a
        // self-referencing chain cannot loop forever.
        Throwable root = broken;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String kind = root.getClass().getName() + ": " + root.getMessage();
        // With the terrariums.traitdebug system property set, only the first three failures are
        // logged in full; later ones fall through to the warning branch. The warning is given once
        // per distinct class and message, and for at most 20 kinds.
        if (Boolean.getBoolean("terrariums.traitdebug") && failures < 3) {
            LogUtils.getLogger().info("Trait Editor debug: picture failed", broken);
        } else if (SAID.size() < 20 && SAID.add(kind)) {
            LogUtils.getLogger().warn(
                    "Nature Workshop: an animal's picture could not be drawn ({})", kind, broken);
        }
        failures++;
    }

    /**
     * Draws the animal into a pixel buffer, facing the default way.
     */
    static com.mojang.blaze3d.platform.NativeImage render(
            net.minecraft.world.entity.LivingEntity entity, Framing framing
    ) {
        // 205 degrees is the default body yaw for pictures.
        return render(entity, framing, 205f);
    }

    /**
     * Renders with a chosen facing.
     */
    public static com.mojang.blaze3d.platform.NativeImage render(
            net.minecraft.world.entity.LivingEntity entity, Framing framing, float yaw
    ) {
        // Draws into the SIZE square.
        return render(entity, framing, yaw, SIZE);
    }

    /** @param size the edge of the square to draw */
    public static com.mojang.blaze3d.platform.NativeImage render(
            net.minecraft.world.entity.LivingEntity entity, Framing framing, float yaw, int size
    ) {
        // Pictures cannot be read back under Vulkan, so nothing is drawn there.
        if (!readsBackNow()) {
            return null;
        }
        // The first picture of a size builds its Probe; later ones reuse it.
        Probe probe = PROBES.computeIfAbsent(size, Probe::new);
        // The framing is given for a SIZE square; scale it to this one.
        float sizeRatio = size / (float) SIZE;
        // Radius the model is fitted into: 0.42 of the edge, times the zoom. For size 192 at zoom
        // 1.8 this is about 145 pixels, and a framing x of 48 becomes 96.
        float fit = size * 0.42f * framing.zoom();
        float x = framing.x() * sizeRatio;
        float y = framing.y() * sizeRatio;
        // Pictures use partial tick 1.
        Posed posed = posed(entity, fit, yaw, 1f);
        if (posed == null) {
            return null;
        }
        try {
            // The drawing runs inside Probe.draw, after the projection and model-view are set up
            // and before the features are rendered.
            return probe.draw((pose, collector) -> {
                // Adds the pose's offset of half the scaled body height to the framing point.
                pose.translate(x, y + posed.feetBelow(), 0f);
                // Negating z flips depth, as in the GUI renderer below.
                pose.scale(posed.scale(), posed.scale(), -posed.scale());
                pose.mulPose(posed.pose());
                submit(posed, pose, collector);
            });
        } catch (RuntimeException | LinkageError broken) {
            // Graphics failures, including linkage errors from missing classes, are logged and
            // give a null picture rather than ending the caller.
            threw(broken);
            return null;
        }
    }

    /**
     * Null until the first check; the result is kept for the rest of the run.
     */
    private static Boolean readsBack;

    /**
     * Whether pictures can be read back from the GPU; not under a Vulkan backend. Decided once and warned about once.
     */
    private static boolean readsBackNow() {
        if (readsBack == null) {
            // Matches "vulkan" in any case in the backend's name; a backend without a name counts
            // as readable.
            String backend = com.mojang.blaze3d.systems.RenderSystem.getDevice().getDeviceInfo().backendName();
            readsBack = backend == null || !backend.toLowerCase(java.util.Locale.ROOT).contains("vulkan");
            if (!readsBack) {
                LogUtils.getLogger().warn(
                        "Nature Workshop: the Trait Editor's look scan needs the OpenGL graphics API "
                        + "(Video Settings); under Vulkan it cannot read its pictures back");
            }
        }
        return readsBack;
    }

    /**
     * A square drawn into its own render target and read back to an image.
     *
     * <p>The textures, the read-back buffer and the projection are built once per size and reused.</p>
     */
    private static final class Probe {
        /** The edge of the square, in pixels. */
        private final int size;
        /**
         * Colour target the entity is drawn into and copied back from.
         */
        private final com.mojang.blaze3d.textures.GpuTexture colour;
        /**
         * Depth target with the same format as the main render target's depth texture, so the
         * entity's depth testing works as it does on screen.
         */
        private final com.mojang.blaze3d.textures.GpuTexture depth;
        private final com.mojang.blaze3d.textures.GpuTextureView colourView;
        private final com.mojang.blaze3d.textures.GpuTextureView depthView;
        private final net.minecraft.client.renderer.Projection projection = new net.minecraft.client.renderer.Projection();
        private final net.minecraft.client.renderer.ProjectionMatrixBuffer projectionBuffer =
                new net.minecraft.client.renderer.ProjectionMatrixBuffer("Nature Workshop look probe");
        private final net.minecraft.client.renderer.SubmitNodeStorage nodes =
                new net.minecraft.client.renderer.SubmitNodeStorage();
        /**
         * Holds size × size × bytes per pixel, e.g. 96 × 96 × 4 = 36864 bytes for RGBA8.
         */
        private final com.mojang.blaze3d.buffers.GpuBuffer readBack;

        Probe(int size) {
            this.size = size;
            com.mojang.blaze3d.systems.GpuDevice device = RenderSystem.getDevice();
            colour = device.createTexture(() -> "Look probe", 15,
                    com.mojang.blaze3d.GpuFormat.RGBA8_UNORM, size, size, 1, 1);
            colourView = device.createTextureView(colour);
            com.mojang.blaze3d.GpuFormat depthFormat = net.minecraft.client.Minecraft.getInstance()
                    .gameRenderer.mainRenderTarget().getDepthTexture().getFormat();
            depth = device.createTexture(() -> "Look probe depth", 9, depthFormat, size, size, 1, 1);
            depthView = device.createTextureView(depth);
            readBack = device.createBuffer(() -> "Look probe read-back", 9,
                    (long) size * size * colour.getFormat().blockSize());
        }

        /** Draws through the given drawing, and returns what the camera saw. */
        com.mojang.blaze3d.platform.NativeImage draw(Drawing drawing) {
            com.mojang.blaze3d.systems.GpuDevice device = RenderSystem.getDevice();
            com.mojang.blaze3d.systems.CommandEncoder encoder = device.createCommandEncoder();
            // Clears both targets so no earlier picture shows through.
            encoder.clearColorAndDepthTextures(colour, net.minecraft.client.gui.render.GuiRenderer.CLEAR_COLOR, depth, 0.0D);

            // The current projection and its type are saved here and put back after drawing, so
            // the frame's own rendering is not left with the probe's orthographic one.
            com.mojang.blaze3d.buffers.GpuBufferSlice oldProjection = RenderSystem.getProjectionMatrixBuffer();
            com.mojang.blaze3d.ProjectionType oldType = RenderSystem.getProjectionType();
            // Orthographic projection the size of the square, with depth from -1000 to 1000, so
            // the model's pixel coordinates map straight onto the texture.
            projection.setupOrtho(-1000f, 1000f, size, size, true);
            RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(projection),
                    com.mojang.blaze3d.ProjectionType.ORTHOGRAPHIC);
            org.joml.Matrix4fStack modelView = RenderSystem.getModelViewStack();
            // Pushed and cleared so the probe draws from an identity model-view; popped in the
            // finally below even when drawing throws.
            modelView.pushMatrix();
            modelView.identity();
            try {
                light();
                com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
                // The drawing only submits nodes into the collector; nothing reaches a texture
                // until renderAllFeatures runs.
                drawing.draw(pose, nodes);

                // Sends the feature rendering to the probe's textures instead of the screen; the
                // finally clears the overrides so later rendering goes back to its usual targets
                // even if this throws.
                com.mojang.blaze3d.systems.RenderSystem.outputColorTextureOverride = colourView;
                com.mojang.blaze3d.systems.RenderSystem.outputDepthTextureOverride = depthView;
                try {
                    net.minecraft.client.Minecraft.getInstance().gameRenderer.featureRenderDispatcher()
                            .renderAllFeatures(nodes);
                } finally {
                    com.mojang.blaze3d.systems.RenderSystem.outputColorTextureOverride = null;
                    com.mojang.blaze3d.systems.RenderSystem.outputDepthTextureOverride = null;
                }
            } finally {
                modelView.popMatrix();
                // A projection is only put back when one had been set before.
                if (oldProjection != null) {
                    RenderSystem.setProjectionMatrix(oldProjection, oldType);
                }
            }

            // Copies the whole colour texture into the read-back buffer at offset 0.
            encoder.copyTextureToBuffer(colour, readBack, 0L, () -> {
            }, 0);
            // Wait for the GPU so the read-back buffer holds the finished copy.
            org.lwjgl.opengl.GL11.glFinish();

            // The image is filled from the mapped buffer, one int per pixel at each pixel's byte
            // offset.
            com.mojang.blaze3d.platform.NativeImage image = new com.mojang.blaze3d.platform.NativeImage(size, size, false);
            int block = colour.getFormat().blockSize();
            try (com.mojang.blaze3d.buffers.GpuBufferSlice.MappedView read =
                         readBack.map(true, false)) {
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // The copy keeps the texture's bottom-left origin; the image's readers expect a top-left one.
                        image.setPixelABGR(x, size - y - 1, read.data().getInt((x + y * size) * block));
                    }
                }
            }
            return image;
        }

        /** What to draw into the probe. */
        interface Drawing {
            void draw(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector nodes);
        }
    }

    /** A renderer and its state, posed and scaled for one picture. */
    record Posed(net.minecraft.client.renderer.entity.EntityRenderer<?, ?> renderer,
                 net.minecraft.client.renderer.entity.state.EntityRenderState state,
                 float scale, float feetBelow,
                 org.joml.Quaternionf pose, org.joml.Quaternionf camera) {
    }

    /**
     * Entity types already reported as impossible to pose, so each is logged once.
     */
    private static final java.util.Set<net.minecraft.world.entity.EntityType<?>> UNPOSED =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Returns null when the entity has no renderer or its render state cannot be built.
     */
    private static Posed posed(net.minecraft.world.entity.LivingEntity entity, float fit, float yaw, float partialTick) {
        // Sizes by the larger of height and 1.2 times width, with at least 0.2 so tiny entities
        // are not blown up without limit. A 1.4-high, 0.9-wide entity fitted into 40.32 gets scale
        // 28.8 and feetBelow 20.16.
        float extent = Math.max(entity.getBbHeight(), entity.getBbWidth() * 1.2f);
        float scale = fit / Math.max(0.2f, extent);
        // A half turn about Z, then a 12 degree tilt about X to view the model slightly from
        // above.
        org.joml.Quaternionf pose = new org.joml.Quaternionf().rotateZ((float) Math.PI);
        org.joml.Quaternionf camera = new org.joml.Quaternionf().rotateX((float) Math.toRadians(-12.0));
        pose.mul(camera);

        net.minecraft.client.renderer.entity.EntityRenderer renderer =
                net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        if (renderer == null) {
            return null;
        }

        // The entity's facing is saved here and restored in the finally, so the live entity is
        // left as it was even when the render state cannot be built.
        float bodyRot = entity.yBodyRot;
        float bodyRotO = entity.yBodyRotO;
        float yRot = entity.getYRot();
        float yRotO = entity.yRotO;
        float xRot = entity.getXRot();
        float xRotO = entity.xRotO;
        float headRot = entity.yHeadRot;
        float headRotO = entity.yHeadRotO;
        boolean nameShown = entity.isCustomNameVisible();
        // Body, head and view all face the yaw, and the previous-tick values match, so
        // interpolation at any partial tick gives the same facing.
        entity.yBodyRotO = yaw;
        entity.yBodyRot = yaw;
        entity.setYRot(yaw);
        entity.yRotO = yaw;
        entity.setXRot(0f);
        entity.xRotO = 0f;
        entity.yHeadRotO = yaw;
        entity.yHeadRot = yaw;
        // No name tag in the picture.
        entity.setCustomNameVisible(false);
        try {
            try {
                // An entity without an id throws here; it is given one.
                entity.getId();
            } catch (IllegalStateException unassigned) {
                // The id given here is not taken back in the finally.
                entity.setId(com.torlevik.terrariums.client.render.GhostLevel.nextCopyId());
            }
            net.minecraft.client.renderer.entity.state.EntityRenderState state =
                    renderer.createRenderState(entity, partialTick);
            // A fixed light value, so the entity's surroundings do not change how bright it is
            // drawn.
            state.lightCoords = 0xF000F0;
            // No shadow and no name in the picture.
            state.shadowPieces.clear();
            state.nameTag = null;
            return new Posed(renderer, state, scale, entity.getBbHeight() * scale / 2f, pose, camera);
        } catch (RuntimeException | LinkageError broken) {
            failures++;
            // Each entity type is warned about once, while every failure still counts.
            if (UNPOSED.add(entity.getType())) {
                LogUtils.getLogger()
                        .warn("Nature Workshop: could not pose {} for a picture", entity.getType(), broken);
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

    /** Draws a posed model into whatever collector and surface are bound around it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void submit(Posed posed, com.mojang.blaze3d.vertex.PoseStack pose,
                               net.minecraft.client.renderer.SubmitNodeCollector collector) {
        net.minecraft.client.renderer.state.level.CameraRenderState camera = new net.minecraft.client.renderer.state.level.CameraRenderState();
        // The camera faces the model: the inverse of the pose's tilt, turned half round about Y.
        // Renderers that orient parts to the camera use this.
        camera.orientation = new org.joml.Quaternionf(posed.camera()).conjugate().rotateY((float) Math.PI);
        net.minecraft.client.renderer.entity.EntityRenderer renderer = posed.renderer();
        net.minecraft.world.phys.Vec3 offset = renderer.getRenderOffset(posed.state());
        // The renderer's own offset is applied inside a push and pop, so the caller's pose is
        // unchanged afterwards.
        pose.pushPose();
        pose.translate(offset.x(), offset.y(), offset.z());
        renderer.submit(posed.state(), pose, collector, camera);
        pose.popPose();
    }

    /**
     * Draws the entity inside a GUI square, as a picture-in-picture element.
     *
     * @param x      centre of the box, screen pixels
     * @param y      centre of the box, screen pixels
     * @param fit    radius to fit the model into, in screen pixels
     * @param yaw    body rotation in degrees
     */
    public static void drawMob(
            com.torlevik.terrariums.client.screen.Gfx gfx,
            net.minecraft.world.entity.LivingEntity entity,
            float x,
            float y,
            float fit,
            float yaw
    ) {
        // Partial tick 1, as for read-back pictures.
        drawMob(gfx, entity, x, y, fit, yaw, 1f);
    }

    /** As {@link #drawMob(com.torlevik.terrariums.client.screen.Gfx, net.minecraft.world.entity.LivingEntity, float, float, float, float)}, at the given partial tick. */
    public static void drawMob(
            com.torlevik.terrariums.client.screen.Gfx gfx,
            net.minecraft.world.entity.LivingEntity entity,
            float x,
            float y,
            float fit,
            float yaw,
            float partialTick
    ) {
        // The entity is posed now; its state is carried in the picture state and drawn later by
        // MobPicture.Renderer.
        Posed posed = posed(entity, fit, yaw, partialTick);
        if (posed == null) {
            return;
        }

        // The GUI pose's scale, and the box centre in screen pixels.
        org.joml.Matrix3x2f matrix = gfx.raw().pose();
        // The GUI's scale is the length of the pose's x axis, so it holds for a rotated pose too.
        float guiScale = (float) Math.sqrt(matrix.m00() * matrix.m00() + matrix.m01() * matrix.m01());
        org.joml.Vector2f centre = matrix.transformPosition(x, y, new org.joml.Vector2f());
        // Half the box's edge, in screen pixels.
        float half = Math.max(8f, fit * 0.85f) * guiScale;
        int x0 = Math.round(centre.x - half);
        int y0 = Math.round(centre.y - half);
        int x1 = Math.round(centre.x + half);
        int y1 = Math.round(centre.y + half);

        // The top scissor rectangle, if any, clips the picture the way the surrounding GUI is
        // clipped.
        net.minecraft.client.gui.navigation.ScreenRectangle scissor = gfx.raw().scissorStack.peek();
        gfx.raw().guiRenderState.addPicturesInPictureState(new MobPicture.State(posed, x0, y0, x1, y1, guiScale,
                scissor, net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState.getBounds(x0, y0, x1,
                y1, scissor)));
    }

    /** A mob drawn as a picture-in-picture element of the GUI. */
    public static final class MobPicture {
        private MobPicture() {
        }

        /**
         * Box corners in screen pixels, the GUI scale, the clip and the visible bounds, with the
         * posed entity to draw.
         */
        public record State(
                Posed posed,
                int x0, int y0, int x1, int y1,
                float scale,
                net.minecraft.client.gui.navigation.ScreenRectangle scissorArea,
                net.minecraft.client.gui.navigation.ScreenRectangle bounds
        ) implements net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState {
        }

        public static final class Renderer
                extends net.minecraft.client.gui.render.pip.PictureInPictureRenderer<State> {
            @Override
            public Class<State> getRenderStateClass() {
                // Links this renderer to State records.
                return State.class;
            }

            @Override
            protected void renderToTexture(
                    State state,
                    com.mojang.blaze3d.vertex.PoseStack pose,
                    net.minecraft.client.renderer.SubmitNodeCollector collector
            ) {
                // Uses the same lighting setup as read-back pictures.
                light();
                // Mirror depth so the model faces the viewer.
                pose.scale(1f, 1f, -1f);
                Posed posed = state.posed();
                // Moves the model by half its scaled height, applied with the same steps as the
                // read-back path so both show the entity alike.
                pose.translate(0f, posed.feetBelow(), 0f);
                pose.scale(posed.scale(), posed.scale(), -posed.scale());
                pose.mulPose(posed.pose());
                LookProbe.submit(posed, pose, collector);
            }

            @Override
            protected float getTranslateY(int height, int guiScale) {
                // Origin halfway down the box.
                return height / 2f;
            }

            @Override
            protected String getTextureLabel() {
                // Label of the texture the picture is drawn into.
                return "natureworkshop_mob";
            }
        }
    }

    /**
     * Whether an image reads as the magenta missing texture instead of the animal.
     */
    static boolean broken(com.mojang.blaze3d.platform.NativeImage picture) {
        int opaque = 0;
        int magenta = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Converted so red sits in the low byte and blue in bits 16 to 23; pixels with
                // alpha under 32 are not counted at all.
                int pixel = ARGB.toABGR(picture.getPixel(x, y));
                if (pixel >>> 24 < 32) {
                    continue;
                }
                opaque++;
                int r = pixel & 0xff;
                int g = pixel >> 8 & 0xff;
                int b = pixel >> 16 & 0xff;
                // Strong red and blue of about equal strength with little green: (248, 0, 248)
                // counts, but (200, 60, 200) does not, as 60 is not below 200/4 = 50.
                if (r > 120 && b > 120 && g < r / 4 && Math.abs(r - b) < 40) {
                    magenta++;
                }
            }
        }
        // At least a few magenta pixels, and more than one in 25 of the visible ones.
        return magenta >= 6 && magenta * 25 > opaque;
    }

    /**
     * The texture the animal's renderer reports, or {@code null} where it cannot be known.
     */
    static net.minecraft.resources.Identifier texture(net.minecraft.world.entity.LivingEntity entity) {
        // Builds a render state at partial tick 1 only to ask for its texture; any failure gives
        // null.
        try {
            net.minecraft.client.renderer.entity.EntityRenderer renderer =
                    net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
            if (!(renderer instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer living)) {
                return null;
            }
            net.minecraft.client.renderer.entity.state.LivingEntityRenderState state =
                    (net.minecraft.client.renderer.entity.state.LivingEntityRenderState) living.createRenderState(entity, 1f);
            return living.getTextureLocation(state);
        } catch (RuntimeException | LinkageError unknown) {
            return null;
        }
    }

    /**
     * Each field is looked up once, under either of the two names.
     */
    private static final java.lang.reflect.Field IN_WATER = entityField("wasTouchingWater", "f_19798_");
    private static final java.lang.reflect.Field EYE_IN_WATER = entityField("wasEyeInWater", "f_19800_");

    /**
     * Returns the first of the names declared on Entity, made accessible, or null when none is
     * found; submerge then skips that flag.
     */
    private static java.lang.reflect.Field entityField(String... names) {
        for (String name : names) {
            try {
                java.lang.reflect.Field f = net.minecraft.world.entity.Entity.class.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /** Whether an animal lives in water, judged by its class or its spawn category. */
    public static boolean aquatic(net.minecraft.world.entity.LivingEntity entity) {
        // Matches the spawn category by name: any name starting with WATER, any containing
        // UNDERGROUND_WATER, and AXOLOTLS.
        String category = entity.getType().getCategory().name();
        return entity instanceof net.minecraft.world.entity.animal.fish.WaterAnimal
                || category.startsWith("WATER")
                || category.contains("UNDERGROUND_WATER")
                || category.equals("AXOLOTLS");
    }

    /**
     * Marks the entity as touching water and with its eyes under water, by setting the private flags directly.
     */
    public static void submerge(net.minecraft.world.entity.LivingEntity entity) {
        // Only the flags whose fields were found are set; an access failure leaves the rest as
        // they are.
        try {
            if (IN_WATER != null) {
                IN_WATER.setBoolean(entity, true);
            }
            if (EYE_IN_WATER != null) {
                EYE_IN_WATER.setBoolean(entity, true);
            }
        } catch (IllegalAccessException ignored) {
        }
    }

    /** Whether an image has fewer than 24 visible pixels. */
    static boolean empty(com.mojang.blaze3d.platform.NativeImage picture) {
        int seen = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Same alpha limit of 32 as broken; the scan ends at the 24th visible pixel.
                if (picture.getPixel(x, y) >>> 24 >= 32 && ++seen >= 24) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Which lighting setup the animals are drawn under, from the {@code terrariums.probelight} property.
     */
    public static int lightMode = Integer.getInteger("terrariums.probelight", 3);

    /**
     * Called before each draw, by the probe and the GUI renderer, since other rendering may have
     * changed the lighting.
     */
    private static void light() {
        com.mojang.blaze3d.platform.Lighting lighting =
                net.minecraft.client.Minecraft.getInstance().gameRenderer.lighting();
        switch (lightMode) {
            case 0 -> lighting.setupFor(com.mojang.blaze3d.platform.Lighting.Entry.ENTITY_IN_UI);
            case 1 -> lighting.setupFor(com.mojang.blaze3d.platform.Lighting.Entry.ITEMS_3D);
            case 2 -> lighting.setupFor(com.mojang.blaze3d.platform.Lighting.Entry.LEVEL);
            default -> lighting.setupFor(com.mojang.blaze3d.platform.Lighting.Entry.ITEMS_FLAT);
        }
    }

    /**
     * How many pixels differ between two renders, by more than 40 over all channels together.
     */
    static int difference(
            com.mojang.blaze3d.platform.NativeImage before,
            com.mojang.blaze3d.platform.NativeImage after
    ) {
        int count = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int pixelBefore = before.getPixel(x, y);
                int pixelAfter = after.getPixel(x, y);
                // Sums the absolute differences of all four bytes, giving 0 to 1020. Three colour
                // channels each off by 14 add up to 42 and count; each off by 13 add up to 39 and
                // do not.
                int distance =
                        Math.abs((pixelBefore & 0xff) - (pixelAfter & 0xff))
                                + Math.abs(((pixelBefore >> 8) & 0xff) - ((pixelAfter >> 8) & 0xff))
                                + Math.abs(((pixelBefore >> 16) & 0xff) - ((pixelAfter >> 16) & 0xff))
                                + Math.abs((pixelBefore >>> 24) - (pixelAfter >>> 24));
                if (distance > 40) {
                    count++;
                }
            }
        }
        return count;
    }
}
