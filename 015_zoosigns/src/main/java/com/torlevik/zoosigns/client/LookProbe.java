package com.torlevik.zoosigns.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1480;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_6367;
import net.minecraft.class_8251;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Runtime probe for mob renderers: renders a mob into an offscreen picture and offers
 * checks on the result (blank, unresolved-model magenta, differences between pictures).
 */
public final class LookProbe {
    /** Resolution the pictures are checked at. */
    public static final int SIZE = 96;

    /** Render targets by size, created on first use and reused. */
    private static final Map<Integer, class_6367> TARGETS = new HashMap<>();

    private LookProbe() {
    }

    /**
     * Where the art actually lives in the frame: the zoom and centre that fit the drawn
     * pixels of a first picture into the frame.
     */
    public record Framing(float zoom, float x, float y) {
        public static final Framing NONE = new Framing(1.0F, SIZE / 2.0F, SIZE / 2.0F);

        public static Framing of(class_1011 first) {
            // Starting min at SIZE and max at -1 means any drawn pixel moves both bounds. maxX
            // still below zero afterwards means nothing was drawn.
            int minX = SIZE, minY = SIZE, maxX = -1, maxY = -1;
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Zero alpha is the cleared background, so only drawn pixels widen the box.
                    if (first.method_4315(x, y) >>> 24 == 0) {
                        continue;
                    }
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
            if (maxX < 0) {
                return NONE;
            }
            // What is drawn is fit into three quarters of the frame; smaller art is pulled up,
            // capped at four times. Never shrinks below the original size.
            float w = maxX - minX + 1;
            float h = maxY - minY + 1;
            // Fits the drawn box into three quarters of the frame. For a 24x36 box, min(72/24,
            // 72/36) = 2, so the zoom is 2. A box 96 wide gives 0.75, which is lifted back to 1.
            float zoom = Math.max(1f, Math.min(4f, Math.min(SIZE * 0.75f / w, SIZE * 0.75f / h)));
            // Offset of the box centre from the frame centre. The +1 is there because max is
            // inclusive. For minX 10 and maxX 29 the centre is 20, cx is -28, and at zoom 2 the
            // art is drawn at x = 48 + 56 = 104.
            float cx = (minX + maxX + 1) / 2f - SIZE / 2f;
            float cy = (minY + maxY + 1) / 2f - SIZE / 2f;
            return new Framing(zoom,
                    SIZE / 2f - cx * zoom, SIZE / 2f - cy * zoom);
        }
    }

    /** Render, but report a mob whose renderer cannot draw here at all as "no picture". */
    static class_1011 render(class_1309 entity) {
        return render(entity, Framing.NONE);
    }

    /**
     * Renders a mob at a fixed yaw of 205 degrees, so every picture shows the mob in the
     * same pose, no matter what yaw it had.
     *
     * @return a SIZE^2 RGBA image, or null when the renderer throws.
     */
    static class_1011 render(class_1309 entity, Framing framing) {
        return render(entity, framing, 205f);
    }

    /** One observation: the mob drawn at this yaw. */
    public static class_1011 render(class_1309 entity, Framing framing, float yaw) {
        return render(entity, framing, yaw, SIZE);
    }

    public static class_1011 render(class_1309 entity, Framing framing, float yaw, int size) {
        class_310 mc = class_310.method_1551();
        // One target per size, reused across calls. Each call clears it first, and the pixels are
        // copied into a new image, so a later render never changes an earlier result.
        class_6367 target = TARGETS.computeIfAbsent(size,
                s -> new class_6367(s, s, true,
                        class_310.field_1703));
        target.method_1236(0, 0, 0, 0); // fully transparent: only what is drawn survives
        target.method_1230(class_310.field_1703);
        target.method_1235(true);

        // The projection, sorting and model-view are saved here. They are restored in finally,
        // whether or not the draw throws.
        Matrix4f oldProjection = new Matrix4f(
                RenderSystem.getProjectionMatrix());
        class_8251 oldSorting = RenderSystem
                .getVertexSorting();
        class_4587 modelView = RenderSystem
                .getModelViewStack();
        modelView.method_22903();
        try {
            // The top is 0, so y grows downward as in screen pixels. The model-view shift of
            // -11000 puts drawn depth inside the 1000..21000 range.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0.0f, size, size, 0.0f, 1000.0f, 21000.0f),
                    class_8251.field_43361);
            modelView.method_34426();
            modelView.method_46416(0.0f, 0.0f, -11000.0f);
            RenderSystem.applyModelViewMatrix();

            class_332 gfx = new class_332(mc, mc.method_22940().method_23000());
            // Framing is measured at SIZE, so it is scaled to the requested size. At size 192, k
            // is 2 and a centre at 48 becomes 96.
            float k = size / (float) SIZE;
            // The fit is 42% of the side times the zoom. At 96 and zoom 1 that is about 40 pixels.
            drawMob(gfx, entity, framing.x() * k, framing.y() * k,
                    size * 0.42F * framing.zoom(), yaw);
            gfx.method_51452();
        } catch (RuntimeException broken) {
            // A renderer that throws gives no picture.
            return null;
        } finally {
            modelView.method_22909();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            mc.method_1522().method_1235(true); // back to the window for whatever comes next
        }

        // Read the rendered target back into an image.
        class_1011 image = new class_1011(
                size, size, false);
        RenderSystem.bindTexture(target.method_30277());
        image.method_4327(0, false);
        image.method_4319();
        return image;
    }

    /** Draw a mob at the given yaw, with its pose reset for the duration of the draw. */
    public static void drawMob(class_332 gfx, class_1309 entity, float x, float y, float fit, float yaw) {
        drawMob(gfx, entity, x, y, fit, yaw, 1.0F);
    }

    /**
     * Draws the mob scaled so its larger extent fills {@code fit}, with body, head and look
     * rotations set to {@code yaw}, no pitch and no name tag; everything is restored after.
     */
    public static void drawMob(class_332 gfx, class_1309 entity, float x, float y, float fit, float yaw,
                               float partialTick) {
        // Width is weighted by 1.2 against height. The 0.2 floor keeps tiny or zero-size mobs from
        // getting a huge scale. For height 1.8, width 0.6 and fit 40.32, the scale is 22.4.
        float extent = Math.max(entity.method_17682(), entity.method_17681() * 1.2F);
        float scale = fit / Math.max(0.2F, extent);
        // Flipped for screen space, then tilted 12 degrees toward the viewer.
        Quaternionf pose = new Quaternionf().rotateZ(3.1415927F);
        Quaternionf camera = new Quaternionf().rotateX((float) Math.toRadians(-12.0));
        // pose takes the tilt before renderEntity conjugates camera in place. Reversing these
        // steps would tilt the mob the wrong way.
        pose.mul(camera);

        // Current and previous-tick values are both saved and both set. Then any partialTick
        // interpolates to exactly yaw, and the entity is left as it was.
        float bodyRot = entity.field_6283;
        float bodyRotO = entity.field_6220;
        float yRot = entity.method_36454();
        float yRotO = entity.field_5982;
        float xRot = entity.method_36455();
        float xRotO = entity.field_6004;
        float headRot = entity.field_6241;
        float headRotO = entity.field_6259;
        boolean nameShown = entity.method_5807();
        entity.field_6220 = entity.field_6283 = yaw;
        entity.method_36456(yaw);
        entity.field_5982 = yaw;
        entity.method_36457(0.0F);
        entity.field_6004 = 0.0F;
        entity.field_6259 = entity.field_6241 = yaw;
        entity.method_5880(false); // no name tag floats over the art
        try {
            // Shifted down by half the scaled height, so the mob's middle, not its feet, lands on
            // y.
            renderEntity(gfx, x, y + entity.method_17682() * scale / 2f, scale, pose, camera, entity, partialTick);
        } finally {
            entity.field_6283 = bodyRot;
            entity.field_6220 = bodyRotO;
            entity.method_36456(yRot);
            entity.field_5982 = yRotO;
            entity.method_36457(xRot);
            entity.field_6004 = xRotO;
            entity.field_6241 = headRot;
            entity.field_6259 = headRotO;
            entity.method_5880(nameShown);
        }
    }

    /**
     * An unresolved model, the magenta-black checkerboard, is a picture rather than a
     * crash, so it is detected by colour.
     */
    static boolean broken(class_1011 picture) {
        int opaque = 0, magenta = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int p = picture.method_4315(x, y);
                if (p >>> 24 < 32) {
                    continue; // transparent background is normal
                }
                opaque++;
                // The lowest byte is read as red in this pixel layout.
                int r = p & 0xFF, g = p >> 8 & 0xFF, b = p >> 16 & 0xFF;
                if (r > 120 && b > 120 && g < r / 4 && Math.abs(r - b) < 40) {
                    magenta++;
                }
            }
        }
        // With 500 opaque pixels, more than 20 must be magenta. At least 6 are always required, so
        // a few stray pixels on a tiny picture never count.
        return magenta >= 6 && magenta * 25 > opaque; // >4% magenta
    }

    /**
     * The mob's texture as its renderer reports it. Null when there is no renderer or the
     * renderer cannot say.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static class_2960 texture(class_1309 entity) {
        try {
            class_897 renderer = class_310.method_1551()
                    .method_1561().method_3953(entity);
            return renderer == null ? null : renderer.method_3931(entity);
        } catch (RuntimeException | LinkageError unknown) {
            return null;
        }
    }

    /** The entity's water flags, looked up reflectively so they can be set for a render. */
    private static final Field IN_WATER = entityField(
            "wasTouchingWater", "field_5957");
    private static final Field EYE_IN_WATER = entityField(
            "wasEyeInWater", "field_6000");

    /**
     * Names are tried in order. Null when none is found, and submerge then skips that flag.
     */
    private static Field entityField(String... names) {
        for (String name : names) {
            try {
                Field f =
                        class_1297.class.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (ReflectiveOperationException | RuntimeException keepTrying) {
                // the Mojmap name on this version, the Intermediary name on another
            }
        }
        return null;
    }

    /**
     * Whether a mob is native to water: a water creature, or a mob whose spawn category
     * is one of the water categories or axolotls.
     */
    public static boolean aquatic(class_1309 entity) {
        // Compared by constant name. UNDERGROUND_WATER does not start with WATER, so it needs its
        // own check.
        String category = entity.method_5864().method_5891().name();
        return entity instanceof class_1480
                || category.startsWith("WATER")
                || category.contains("UNDERGROUND_WATER")
                || category.equals("AXOLOTLS");
    }

    /**
     * Sets both water flags where the fields were found. They are not reset afterwards; the entity
     * stays marked as in water.
     */
    public static void submerge(class_1309 entity) {
        try {
            if (IN_WATER != null) {
                IN_WATER.setBoolean(entity, true);
            }
            if (EYE_IN_WATER != null) {
                EYE_IN_WATER.setBoolean(entity, true);
            }
        } catch (IllegalAccessException settable) {
            // the mob is still rendered, just not as submerged
        }
    }

    /** Fewer than 24 visible pixels counts as nothing drawn. */
    static boolean empty(class_1011 picture) {
        int opaque = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Stops at the 24th visible pixel, so drawn pictures are not scanned to the end.
                if (picture.method_4315(x, y) >>> 24 >= 32 && ++opaque >= 24) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Lighting setup used for the probe. {@code -Dzoosigns.probelight=0..3} picks one of the
     * game's setups; any other value uses a single balanced light pair. Defaults to 3.
     */
    public static int lightMode = Integer.getInteger("zoosigns.probelight", 3);
    private static final Vector3f BALANCED = new Vector3f(0.27f, 0.8f, 0.53f).normalize();

    private static void light() {
        switch (lightMode) {
            case 0 -> class_308.method_34742();
            case 1 -> class_308.method_24211();
            case 2 -> class_308.method_27869(new Matrix4f());
            case 3 -> class_308.method_24210();
            // Copies are passed because JOML's negate changes the vector it is called on, which
            // would flip BALANCED itself.
            default -> RenderSystem.setShaderLights(
                    new Vector3f(BALANCED), new Vector3f(BALANCED).negate());
        }
    }

    private static void renderEntity(class_332 gfx, float x, float y, float scale,
                                     Quaternionf pose, Quaternionf camera, class_1309 entity) {
        renderEntity(gfx, x, y, scale, pose, camera, entity, 1.0F);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void renderEntity(class_332 gfx, float x, float y, float scale,
                                     Quaternionf pose, Quaternionf camera, class_1309 entity,
                                     float partialTick) {
        class_310 mc = class_310.method_1551();
        class_898 dispatcher = mc.method_1561();
        class_897 renderer = dispatcher.method_3953(entity);
        if (renderer == null) {
            return;
        }
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(x, y, 50f);
        gfx.method_51448().method_22905(scale, scale, -scale);
        gfx.method_51448().method_22907(pose);
        light();
        if (camera != null) {
            camera.conjugate();
            dispatcher.method_24196(camera);
        }
        // Switched off only for this draw. finally always switches it back on, even when the
        // renderer throws.
        dispatcher.method_3948(false);
        gfx.method_51452();
        // Pending drawing is flushed and depth cleared, so nothing drawn before can hide the mob.
        RenderSystem.clear(
                com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT, class_310.field_1703);

        try {
            RenderSystem.runAsFancy(() ->
                    renderer.method_3936(entity, 0.0F, partialTick, gfx.method_51448(),
                            gfx.method_51450(), 0xF000F0));
            // Flush here so a failure while drawing the buffered geometry is caught below.
            gfx.method_51452();
        } catch (RuntimeException | LinkageError broken) {
            // Leave the batch clean before passing the failure on.
            try {
                gfx.method_51452();
            } catch (RuntimeException leaveItClean) {
                // nothing more can be undone from here
            }
            // LinkageError is wrapped so render's RuntimeException handler turns it into a null
            // picture.
            throw broken instanceof RuntimeException r ? r : new IllegalStateException(broken);
        } finally {
            dispatcher.method_3948(true);
            gfx.method_51448().method_22909();
            // Lighting is reset to the mode-1 setup whatever lightMode chose.
            class_308.method_24211();
            gfx.method_51452();
            RenderSystem.clear(
                    com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
        }
    }

    /** How many pixels differ noticeably between two pictures. */
    static int difference(class_1011 before, class_1011 after) {
        int count = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int p = before.method_4315(x, y), q = after.method_4315(x, y);
                // Sum of the absolute differences in all four channels, alpha included. Two
                // channels off by 25 each give 50, which counts.
                int d = Math.abs((p & 0xFF) - (q & 0xFF)) + Math.abs((p >> 8 & 0xFF) - (q >> 8 & 0xFF))
                        + Math.abs((p >> 16 & 0xFF) - (q >> 16 & 0xFF)) + Math.abs((p >>> 24) - (q >>> 24));
                if (d > 40) {
                    count++;
                }
            }
        }
        return count;
    }
}
