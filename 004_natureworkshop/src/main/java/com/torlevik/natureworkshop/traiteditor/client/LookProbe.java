package com.torlevik.natureworkshop.traiteditor.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.class_1011;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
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

/**
 * Stands a live animal up on a transparent card.
 *
 * <p>Built from the mob's real renderer, so any mob that can be drawn in the
 * world can be drawn here, including ones from other mods.
 */
public final class LookProbe {
    /**
     * Pictures are framed, checked and compared at this size; the scanning helpers below read
     * exactly SIZE by SIZE pixels, so their picture must be at least that large.
     */
    public static final int SIZE = 96;

    /** Off-screen render targets, one per card size. */
    private static final java.util.Map<Integer, class_6367> TARGETS = new java.util.HashMap<>();

    /** Zoom and centre to draw at, in card pixels. */
    public record Framing(float zoom, float x, float y) {
        public static final Framing NONE = new Framing(1f, LookProbe.SIZE / 2f, LookProbe.SIZE / 2f);

        /** Frame the opaque pixels to fill the card, the way a portrait is framed. */
        public static Framing of(class_1011 first) {
            int minX = SIZE, minY = SIZE, maxX = -1, maxY = -1;
            for (int y = 0; y < LookProbe.SIZE; y++) {
                for (int x = 0; x < LookProbe.SIZE; x++) {
                    // The top byte is alpha; any non-zero alpha counts as part of the animal here.
                    if ((first.method_4315(x, y) >>> 24) != 0) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            // No pixel has any alpha: nothing to frame, so draw unframed.
            if (maxX < 0) {
                return NONE;
            }
            float w = maxX - minX + 1;
            float h = maxY - minY + 1;
            // Fits the larger side to 72 of the 96 pixels, clamped so the animal is never shrunk
            // and never enlarged more than four times. Example: an opaque box x 30..59 (w 30), y
            // 20..79 (h 60) gives min(2.4, 1.2) = 1.2.
            float zoom = Math.max(1f, Math.min(4f, Math.min(72f / w, 72f / h)));
            // Offset of the box centre from the card centre; for the example, cx = 45 - 48 = -3
            // and cy = 50 - 48 = 2, so the result is (1.2, 51.6, 45.6).
            float cx = (minX + maxX + 1) / 2f - SIZE / 2f;
            float cy = (minY + maxY + 1) / 2f - SIZE / 2f;
            return new Framing(zoom, SIZE / 2f - cx * zoom, SIZE / 2f - cy * zoom);
        }
    }

    private LookProbe() {
    }

    /** Renders with no framing; null if the picture could not be drawn. */
    static class_1011 render(class_1309 entity) {
        return render(entity, Framing.NONE);
    }

    /** Kinds of failure already reported, so each is warned about only once. */
    private static final java.util.Set<String> SAID = java.util.concurrent.ConcurrentHashMap.newKeySet();

    static void threw(Throwable broken) {
        Throwable root = broken;
        // Walks to the deepest cause, so wrapped failures are grouped by what actually broke; the
        // self-check stops a cause that names itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // Class plus message, so the same exception with a different message counts as a different
        // kind.
        String kind = root.getClass().getName() + ": " + root.getMessage();
        // With the debug property set, the first three failures are logged in full instead, and
        // their kinds are not recorded, so they can still be warned about later. At most 20 kinds
        // are ever warned about.
        if (Boolean.getBoolean("terrariums.traitdebug") && failures < 3) {
            LogUtils.getLogger().info("Trait Editor debug: picture failed", broken);
        } else if (SAID.size() < 20 && SAID.add(kind)) {
            // say so, once per kind of failure
            LogUtils.getLogger().warn(
                "Nature Workshop: an animal's picture could not be drawn ({})", kind, broken);
        }
        failures++;
    }
    static class_1011 render(class_1309 entity, Framing framing) {
        return render(entity, framing, 205F);
    }

    public static class_1011 render(class_1309 entity, Framing framing, float yaw) {
        return render(entity, framing, yaw, SIZE);
    }

    /**
     * Draws the animal onto a transparent card of the given size and reads it
     * back; null if its renderer failed.
     */
    public static class_1011 render(class_1309 entity, Framing framing, float yaw, int size) {
        class_310 mc = class_310.method_1551();
        // One target per size is kept for reuse and cleared to transparent below, so a card never
        // shows an earlier animal.
        class_6367 target = TARGETS.computeIfAbsent(size, s -> new class_6367(s, s, true, class_310.field_1703));
        target.method_1236(0f, 0f, 0f, 0f);
        target.method_1230(class_310.field_1703);
        target.method_1235(true);
        // Projection, sorting and the model-view stack are saved before anything changes, and the
        // finally block puts them back and rebinds the main target even when drawing throws.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        class_8251 oldSorting = RenderSystem.getVertexSorting();
        class_4587 modelView = RenderSystem.getModelViewStack();
        modelView.method_22903();
        boolean ok = true;
        try {
            // Orthographic with y pointing down and depth 1000..21000; the -11000 shift below puts
            // z = 0 mid-range, so the animal may reach 10000 either way before it is clipped.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, size, size, 0f, 1000f, 21000f),
                class_8251.field_43361);
            modelView.method_34426();
            modelView.method_46416(0f, 0f, -11000f);
            RenderSystem.applyModelViewMatrix();
            class_332 gfx = new class_332(mc, mc.method_22940().method_23000());
            // framing is in SIZE pixels; scale it to this card
            float k = size / (float) SIZE;
            drawMob(gfx, entity, framing.x() * k, framing.y() * k, size * 0.42f * framing.zoom(), yaw);
            gfx.method_51452();
        } catch (RuntimeException broken) {
            ok = false;
            threw(broken);
        } finally {
            modelView.method_22909();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            mc.method_1522().method_1235(true);
        }
        if (!ok) {
            return null;
        }
        // The picture is read only after the main target is bound again, straight from this
        // target's texture; a failed draw allocates nothing and returns null.
        class_1011 image = new class_1011(size, size, false);
        RenderSystem.bindTexture(target.method_30277());
        image.method_4327(0, false);
        image.method_4319();
        return image;
    }

    /** Draws the animal turned to {@code yaw}, at partial tick 1. */
    public static void drawMob(class_332 gfx, class_1309 entity,
                               float x, float y, float fit, float yaw) {
        drawMob(gfx, entity, x, y, fit, yaw, 1f);
    }

    /**
     * Draws the animal centred on (x, y), sized so its larger extent fills
     * {@code fit}, with body and head turned to {@code yaw}. Its rotations and
     * name visibility are put back afterwards.
     */
    public static void drawMob(class_332 gfx, class_1309 entity,
                               float x, float y, float fit, float yaw,
                               float partialTick) {
        // Size by the larger of height and a slightly widened width.
        float extent = Math.max(entity.method_17682(), entity.method_17681() * 1.2f);
        // Extent is floored at 0.2 so a tiny or zero-sized mob cannot yield a huge or infinite
        // scale. Example: fit 40.32 (96 * 0.42) and a 0.9 by 0.9 mob give extent 1.08, about 37.3
        // pixels per block.
        float scale = fit / Math.max(0.2f, extent);
        // Turned half over about Z to suit the card's downward y, then tilted 12 degrees by the
        // camera rotation.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX((float) Math.toRadians(-12));
        pose.mul(camera);
        // Turn body and head to the card's yaw and level the pitch for the draw.
        float bodyRot = entity.field_6283;
        float bodyRotO = entity.field_6220;
        float yRot = entity.method_36454();
        float yRotO = entity.field_5982;
        float xRot = entity.method_36455();
        float xRotO = entity.field_6004;
        float headRot = entity.field_6241;
        float headRotO = entity.field_6259;
        boolean nameShown = entity.method_5807();
        entity.field_6220 = yaw;
        entity.field_6283 = yaw;
        entity.method_36456(yaw);
        entity.field_5982 = yaw;
        entity.method_36457(0f);
        entity.field_6004 = 0f;
        entity.field_6259 = yaw;
        entity.field_6241 = yaw;
        // no name tag on the picture
        entity.method_5880(false);
        try {
            // Moves the origin down by half the scaled height, so the animal's middle rather than
            // its feet lands on (x, y).
            renderEntity(gfx, x, y + (entity.method_17682() * scale / 2f), scale, pose, camera, entity, partialTick);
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

    static boolean broken(class_1011 picture) {
        int opaque = 0;
        int magenta = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int p = picture.method_4315(x, y);
                if ((p >>> 24) < 32) {
                    continue;
                }
                opaque++;
                int r = p & 255;
                int g = (p >> 8) & 255;
                int b = (p >> 16) & 255;
                // the colour Minecraft paints where it has nothing to give
                if (r > 120 && b > 120 && g < r / 4 && Math.abs(r - b) < 40) {
                    magenta++;
                }
            }
        }
        // At least 6 such pixels and more than 1 in 25 of the opaque ones; with 1000 opaque pixels
        // that needs 41.
        return magenta >= 6 && magenta * 25 > opaque;
    }

    /** The entity's texture, or null if its renderer has none or fails. */
    static class_2960 texture(class_1309 entity) {
        try {
            class_897 renderer = class_310.method_1551().method_1561().method_3953(entity);
            return renderer == null ? null : renderer.method_3931(entity);
        } catch (RuntimeException | LinkageError unknown) {
            return null;
        }
    }

/** The entity's water flags, looked up under each mapping's name. */
private static final java.lang.reflect.Field IN_WATER = entityField("wasTouchingWater", "f_19798_", "field_5957");
private static final java.lang.reflect.Field EYE_IN_WATER = entityField("wasEyeInWater", "f_19800_", "field_6000");

private static java.lang.reflect.Field entityField(String... names) {
    for (String name : names) {
        try {
            java.lang.reflect.Field f = class_1297.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // try the next
        }
    }
    // No name matched, so submerge leaves that flag alone.
    return null;
}

public static boolean aquatic(class_1309 entity) {
    String category = entity.method_5864().method_5891().name();
    return entity instanceof net.minecraft.class_1480
        || category.startsWith("WATER") || category.contains("UNDERGROUND_WATER")
        || category.equals("AXOLOTLS");
}

/** Marks the animal as in water with its eyes under, so it is drawn as swimming. */
public static void submerge(class_1309 entity) {
    try {
        if (IN_WATER != null) {
            IN_WATER.setBoolean(entity, true);
        }
        if (EYE_IN_WATER != null) {
            EYE_IN_WATER.setBoolean(entity, true);
        }
    } catch (IllegalAccessException e) {
        // made accessible already; cannot happen
    }
}

    /** Number of renders that failed. */
    static int failures;

    /** True when fewer than 24 pixels of the card are visibly opaque. */
    static boolean empty(class_1011 picture) {
        int seen = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Stops counting at the 24th pixel with alpha of at least 32, the same cut-off
                // that broken uses.
                if ((picture.method_4315(x, y) >>> 24) >= 32 && ++seen >= 24) {
                    return false;
                }
            }
        }
        return true;
    }

    public static int lightMode = Integer.getInteger("terrariums.probelight", 3);
    private static final org.joml.Vector3f BALANCED = new org.joml.Vector3f(0.27F, 0.8F, 0.53F).normalize();

    private static void light() {
        // Lighting chosen by lightMode (terrariums.probelight, default 3).
        switch (lightMode) {
            case 0 -> class_308.method_34742();
            case 1 -> class_308.method_24211();
            case 2 -> class_308.method_27869(new Matrix4f());
            case 3 -> class_308.method_24210();
            // Copies are passed because JOML's negate changes its vector in place, which would
            // otherwise flip BALANCED for every later draw.
            default -> RenderSystem.setShaderLights(new org.joml.Vector3f(BALANCED), new org.joml.Vector3f(BALANCED).negate());
        }
    }

    private static void renderEntity(final class_332 gfx, final float x, final float y,
                                     final float scale, final Quaternionf pose,
                                     final Quaternionf camera, final class_1309 entity) {
        renderEntity(gfx, x, y, scale, pose, camera, entity, 1f);
    }

    private static void renderEntity(final class_332 gfx, final float x, final float y,
                                     final float scale, final Quaternionf pose,
                                     final Quaternionf camera, final class_1309 entity,
                                     final float partialTick) {
        final class_898 dispatcher = class_310.method_1551().method_1561();

        final class_897 renderer = dispatcher.method_3953(entity);
        if (renderer == null) {
            return;
        }

        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(x, y, 50F);
        // Z is scaled by -scale, so depth runs the other way from x and y.
        gfx.method_51448().method_22905(scale, scale, -scale);
        gfx.method_51448().method_22907(pose);
        light();
        // Point the dispatcher's camera back along the card's own view.
        if (camera != null) {
            // conjugate changes the caller's quaternion in place; pose was already multiplied by
            // it, so pose is unaffected, but passing the same quaternion twice would flip it back.
            camera.conjugate();
            dispatcher.method_24196(camera);
        }
        dispatcher.method_3948(false);
        // flush anything already pending
        gfx.method_51452();
        // Clear depth so nothing drawn earlier hides parts of the animal.
        RenderSystem.clear(256, class_310.field_1703); // GL_DEPTH_BUFFER_BIT
        try {
            // Draw with fancy graphics regardless of the player's setting.
            RenderSystem.runAsFancy(() -> renderer.method_3936(
                entity, 0F, partialTick,
                gfx.method_51448(),
                gfx.method_51450(),
                15728880
            ));
            gfx.method_51452();
        } catch (RuntimeException | LinkageError broken) {
            // A mod's renderer failing must not fail the screen that asked:
            // flush what was drawn, then pass the failure on.
            try {
                gfx.method_51452();
            } catch (RuntimeException ignored) {
            }
            // A LinkageError is wrapped so that render's RuntimeException catch sees it and
            // returns null.
            throw broken instanceof RuntimeException r ? r : new IllegalStateException(broken);
        } finally {
            // Whatever happens, the dispatcher setting is switched back, the pose popped, lighting
            // reset with the mode 1 call whatever lightMode chose, and depth cleared again for
            // whoever draws next.
            dispatcher.method_3948(true);
            gfx.method_51448().method_22909();
            class_308.method_24211();
            gfx.method_51452();
            RenderSystem.clear(256, class_310.field_1703);
        }
    }

    /** Number of pixels whose colour differs noticeably between two cards. */
    static int difference(class_1011 a, class_1011 b) {
        int count = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int p = a.method_4315(x, y);
                int q = b.method_4315(x, y);
                int d = Math.abs((p & 255) - (q & 255))
                    + Math.abs(((p >> 8) & 255) - ((q >> 8) & 255))
                    + Math.abs(((p >> 16) & 255) - ((q >> 16) & 255))
                    + Math.abs((p >>> 24) - (q >>> 24));
                // Sum over all four channels including alpha; for example, a difference of 15 in
                // each of red, green and blue (45) counts.
                if (d > 40) {
                    count++;
                }
            }
        }
        return count;
    }
}
