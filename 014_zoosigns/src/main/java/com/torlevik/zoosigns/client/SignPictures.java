package com.torlevik.zoosigns.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.terrariums.block.entity.LegacyTags;
import com.torlevik.zoosigns.ZooSigns;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Renders mobs into small transparent textures for the sign editor, a few per tick within
 *  a time budget, and caches them keyed by the mob's tag, the turn, the outline, the size
 *  and whether the picture is cropped to the head. */
public final class SignPictures {
    private SignPictures() {}

    /** Time per tick spent rendering queued pictures. */
    private static final int BUDGET_NANOS = 10_000_000;
    /** Ticks an unused picture survives before its texture is released. */
    private static final int FORGET_AFTER = 1200;

    /** Outline colours (ABGR), indexed by the outline setting; index 0 means no outline. */
    static final int[] OUTLINE = {
            0x00000000, 0xFFE8F4FA, 0xFF1A181E, 0xFF37AFD4,
    };

    private record Wanted(CompoundTag mob, int turn, int outline, int size, boolean head) {}

    private static final class Picture {
        /** Null when the mob would not render — those still get an entry, so a broken
         *  type costs one attempt rather than one attempt a frame. */
        @Nullable
        final Identifier id;
        int lastUsed;

        Picture(@Nullable Identifier id) {
            this.id = id;
        }
    }

    /**
     * Key to finished picture, including failed ones whose id is null.
     */
    private static final Map<String, Picture> MADE = new HashMap<>();
    /** The queue, keyed like {@link #MADE} so a picture wanted by many cells at once is
     *  rendered once; a LinkedHashMap so requests are rendered in order. */
    private static final Map<String, Wanted> WANTED = new LinkedHashMap<>();
    /**
     * Advanced only in tick; lastUsed values are compared against it.
     */
    private static int clock;
    /** Counter that keeps texture ids unique. */
    private static int pictures;

    /** The whole-body picture for this mob at this turn, outline and size. Null while it
     *  is still queued (it shows up once {@link #tick} has rendered it) or if the mob
     *  could not be rendered. */
    @Nullable
    public static Identifier get(CompoundTag mob, int turn, int outline, int size) {
        return get(mob, turn, outline, size, false);
    }

    /** As above, optionally cropped to the head in a round frame; the crop is part of the
     *  cache key, so a head never stands in for a body. */
    @Nullable
    public static Identifier get(CompoundTag mob, int turn, int outline, int size, boolean head) {
        if (mob == null || mob.getStringOr("id", "").isEmpty()) {
            return null;
        }
        // The key holds the tag's string hash and length, not the tag itself. Tags with equal hash
        // and length share one entry.
        String key = mob.toString().hashCode() + "/" + mob.toString().length()
                + "/" + turn + "/" + outline + "/" + size + (head ? "/head" : "");
        Picture known = MADE.get(key);
        if (known != null) {
            known.lastUsed = clock;
            return known.id;
        }
        // The tag is copied so later edits by the caller do not change a queued request.
        // putIfAbsent means repeated calls while queued add nothing.
        WANTED.putIfAbsent(key, new Wanted(mob.copy(), turn, outline, size, head));
        return null;
    }

    /** Renders queued pictures within the time budget, releases pictures unused for a
     *  while, and drops everything when no level is loaded. */
    static void tick() {
        clock++;
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded every texture is released and the queue dropped, so nothing
        // outlives the world.
        if (mc.level == null) {
            if (!MADE.isEmpty() || !WANTED.isEmpty()) {
                forgetAll(mc);
            }
            return;
        }
        // Render queued pictures within a wall-clock budget per tick
        long start = System.nanoTime();
        Iterator<Map.Entry<String, Wanted>> queue = WANTED.entrySet().iterator();
        // The budget is checked before each render, so a single slow render can overrun it. The
        // rest wait for later ticks.
        while (queue.hasNext() && System.nanoTime() - start < BUDGET_NANOS) {
            Map.Entry<String, Wanted> next = queue.next();
            // The entry leaves the queue before rendering, so each request is tried once even if
            // it fails.
            queue.remove();
            Picture made = new Picture(make(mc, next.getValue()));
            made.lastUsed = clock;
            MADE.put(next.getKey(), made);
        }
        // Every 100 ticks, release pictures nobody has asked for in a while
        if (clock % 100 == 0) {
            MADE.entrySet().removeIf(e -> {
                if (clock - e.getValue().lastUsed < FORGET_AFTER) {
                    return false;
                }
                if (e.getValue().id != null) {
                    mc.getTextureManager().release(e.getValue().id);
                }
                return true;
            });
        }
    }

    /** Release every made texture and empty both maps. */
    private static void forgetAll(Minecraft mc) {
        for (Picture p : MADE.values()) {
            if (p.id != null) {
                mc.getTextureManager().release(p.id);
            }
        }
        MADE.clear();
        WANTED.clear();
    }

    /** Renders one wanted picture and registers it as a texture; null if the mob will not
     *  build or render. */
    @Nullable
    private static Identifier make(Minecraft mc, Wanted want) {
        NativeImage big = null;
        try {
            Entity made = EntityType.create(LegacyTags.input(want.mob(), mc.level.registryAccess()),
                    mc.level, EntitySpawnReason.LOAD).map(LookProbe::displayCopy).orElse(null);
            if (!(made instanceof LivingEntity living)) {
                return null;
            }
            // Show the mob unhurt, alive, unburnt and unfrozen
            living.hurtTime = 0;
            living.deathTime = 0;
            living.setRemainingFireTicks(0);
            living.setTicksFrozen(0);
            // Aquatic mobs are drawn as if under water
            if (LookProbe.aquatic(living)) {
                LookProbe.submerge(living);
            }
            // floorMod wraps any turn, e.g. -1 selects the last entry of TURNS.
            float turn = ExhibitSignBlockEntity.TURNS[Math.floorMod(want.turn(),
                    ExhibitSignBlockEntity.TURNS.length)];
            // Render once unframed, then fit the camera to that render
            NativeImage whole = LookProbe.render(living, LookProbe.Framing.NONE, turn);
            if (whole == null) {
                return null;
            }
            // Framing is measured on the unframed render, which is closed before the framed render
            // replaces it.
            LookProbe.Framing frame = want.head() ? headFraming(living, whole)
                    : LookProbe.Framing.of(whole);
            whole.close();
            big = LookProbe.render(living, frame, turn);
            if (big == null) {
                return null;
            }
            if (want.head()) {
                round(big);
            }
            // Pictures smaller than 96px are averaged down from the 96px render
            if (want.size() < 96) {
                // The factor is integer division, e.g. 48 gives 2 and 32 gives 3.
                NativeImage small = shrink(big, 96 / want.size());
                big.close();
                big = small;
            }
            outline(big, OUTLINE[Math.floorMod(want.outline(), OUTLINE.length)],
                    big.getWidth() >= 96 ? 2 : 1);
            Identifier id = ZooSigns.id("exhibit_sign/picture_" + pictures++);
            mc.getTextureManager().register(id, new DynamicTexture(() -> "Zoo Signs sign picture", big));
            return id;
        } catch (Throwable broken) {
            // A mob that fails to build or render gets no picture
            if (big != null) {
                big.close();
            }
            return null;
        }
    }

    /** Frames the head: scans the rows around the eye height of the unframed render for
     *  the head's horizontal extent, then zooms so the head fills most of the frame. */
    static LookProbe.Framing headFraming(LivingEntity living, NativeImage whole) {
        int size = 96;
        // Fit is the larger of height and 1.2× width, floored at 0.2 below. For a 1.95-tall,
        // 0.6-wide mob, seen = 40.32 / 1.95 ≈ 20.7 px per block.
        float fit = Math.max(living.getBbHeight(), living.getBbWidth() * 1.20f);
        float seen = (size * 0.42f) / Math.max(0.2f, fit);
        // Estimated pixel rows of feet and eyes, assuming the body is centred in the 96px frame.
        float feet = size / 2.0f + (living.getBbHeight() * seen) / 2.0f;
        float eyeHeight = feet - living.getEyeHeight() * seen;
        float head = Math.max(0.25f, Math.min(1.2f,
                0.55f * living.getBbWidth() + 0.15f * living.getBbHeight())) * seen;
        int startY = Math.max(0, (int) (eyeHeight - head * 0.6f));
        int endY = Math.min(size - 1, (int) (eyeHeight + head * 0.4f));
        int minX = size;
        int maxX = -1;
        for (int y = startY; y <= endY; y++) {
            for (int x = 0; x < size; x++) {
                int abgr = LookProbe.abgr(whole, x, y);
                // Any pixel with nonzero alpha counts towards the head's width.
                if (abgr >>> 24 != 0) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                }
            }
        }
        // With no pixel in the scanned rows, the head is centred and the estimated size kept.
        float cx = maxX < 0 ? size / 2.0f : (minX + maxX + 1) / 2.0f;
        if (maxX >= 0) {
            // The measured width is clamped to 0.6–1.3× the estimate.
            head = Math.max(head * 0.6f, Math.min(head * 1.3f, maxX - minX + 1));
        }
        // Zoom = 78.72 / (head × 1.35), clamped to 1..8; e.g. a 20px head gives about 2.9.
        float zoom = Math.max(1.0f, Math.min(8.0f, (size * 0.82f) / (head * 1.35f)));
        float cy = eyeHeight + head * 0.08f;
        // The offsets move (cx, cy) to the frame centre after zooming.
        return new LookProbe.Framing(zoom, size / 2.0f - (cx - size / 2.0f) * zoom,
                size / 2.0f - (cy - size / 2.0f) * zoom);
    }

    /** Clears everything outside a centred circle. */
    static void round(NativeImage big) {
        int size = big.getWidth();
        float c = (size - 1) / 2.0f;
        // For 96px this is a radius of 46.08 around centre 47.5.
        float r = size * 0.48f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float dx = x - c;
                float dy = y - c;
                if (dx * dx + dy * dy > r * r) {
                    big.setPixelABGR(x, y, 0);
                }
            }
        }
    }

    /** Averages factor×factor blocks: blocks under 110 average alpha come out fully
     *  transparent, the rest opaque with the alpha-weighted colour. */
    private static NativeImage shrink(NativeImage big, int factor) {
        // Pixels beyond a whole multiple of factor are dropped.
        int size = big.getWidth() / factor;
        NativeImage out = new NativeImage(size, size, true);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                long a = 0;
                long r = 0;
                long g = 0;
                long b = 0;
                for (int dy = 0; dy < factor; dy++) {
                    for (int dx = 0; dx < factor; dx++) {
                        int abgr = LookProbe.abgr(big, x * factor + dx, y * factor + dy);
                        int alpha = abgr >>> 24;
                        a += alpha;
                        r += (long) (abgr & 0xFF) * alpha;
                        g += (long) ((abgr >> 8) & 0xFF) * alpha;
                        b += (long) ((abgr >> 16) & 0xFF) * alpha;
                    }
                }
                int count = factor * factor;
                int coverage = (int) (a / count);
                // The a == 0 check also keeps the divisions below from dividing by zero. Example:
                // a 2×2 block with alphas 255, 255, 0, 0 averages 127 and comes out opaque.
                if (coverage < 110 || a == 0) {
                    out.setPixelABGR(x, y, 0);
                } else {
                    // The colour is weighted by alpha, so transparent pixels do not darken edges.
                    out.setPixelABGR(x, y, 0xFF000000
                            | (int) (b / a) << 16 | (int) (g / a) << 8 | (int) (r / a));
                }
            }
        }
        return out;
    }

    /** Clears pixels under 110 alpha, then, unless the colour is fully transparent, paints
     *  it on clear pixels within {@code band}px of the silhouette. */
    static void outline(NativeImage image, int colour, int band) {
        int w = image.getWidth();
        int h = image.getHeight();
        boolean[] solid = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The mask is taken before clearing, and outline distances are measured against
                // it.
                solid[y * w + x] = (LookProbe.abgr(image, x, y) >>> 24) >= 110;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!solid[y * w + x]) {
                    image.setPixelABGR(x, y, 0);
                }
            }
        }
        // Outline index 0 has zero alpha, so it only applies the threshold.
        if (colour >>> 24 == 0) {
            return;
        }
        // The +1 lets band 1 reach diagonals (1 + 1 = 2). Band 2 reaches (1, 2) but not (2, 2).
        int reach = band * band + 1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (solid[y * w + x]) {
                    continue;
                }
                boolean near = false;
                for (int dy = -band; dy <= band && !near; dy++) {
                    for (int dx = -band; dx <= band && !near; dx++) {
                        if (dx * dx + dy * dy > reach || x + dx < 0 || y + dy < 0
                                || x + dx >= w || y + dy >= h) {
                            continue;
                        }
                        near = solid[(y + dy) * w + x + dx];
                    }
                }
                if (near) {
                    image.setPixelABGR(x, y, colour);
                }
            }
        }
    }
}
