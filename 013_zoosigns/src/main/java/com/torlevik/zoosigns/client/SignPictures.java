package com.torlevik.zoosigns.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.zoosigns.LegacyTags;
import com.torlevik.zoosigns.ZooSigns;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Mob pictures for exhibit signs: requested pictures are rendered a few per tick into dynamic textures,
 * cached by mob data and look, and released after they go unused for a while.
 */
public final class SignPictures
{
    private SignPictures() {}

    /**
     * A queued request; mob is a copy of the caller's tag.
     */
    private record Wanted(CompoundTag mob, int turn, int outline, int size, boolean head) {}

    /** One made picture: its texture id (null when making it failed), and the clock when it was last used. */
    private static final class Picture
    {
        @Nullable
        final Identifier id;
        int lastUsed;

        Picture(@Nullable Identifier id)
        {
            this.id = id;
        }
    }

    /** The outline colours, transparent (no outline) first. */
    static final int[] OUTLINE = {0x00000000, 0xFFE8F4FA, 0xFF1A181E, 0xFF37AFD4};

    /**
     * Failed pictures are kept too, with a null id, so they are not retried while still being
     * asked for.
     */
    private static final Map<String, Picture> MADE = new HashMap<>();

    /**
     * Insertion order, so queued pictures are made oldest first.
     */
    private static final Map<String, Wanted> WANTED = new LinkedHashMap<>();

    /** Picture ticks so far. */
    private static int clock;

    /** Pictures registered so far, so each texture id is unique. */
    private static int pictures;

    /**
     * The picture for this mob and look, or null while it is not made yet; unmade ones are queued.
     *
     * @param size  the picture size in pixels
     * @param head  frame only the head, in a round picture
     */
    @Nullable
    public static Identifier get(CompoundTag mob, int turn, int outline, int size)
    {
        return get(mob, turn, outline, size, false);
    }

    /** As {@code get}; see above for head. */
    @Nullable
    public static Identifier get(CompoundTag mob, int turn, int outline, int size, boolean head)
    {
        if (mob == null || mob.getStringOr("id", "").isEmpty()) return null;
        String key = mob.toString().hashCode() + "/" + mob.toString().length() + "/" + turn + "/" + outline + "/" + size + (head ? "/head" : "");
        var made = MADE.get(key);
        if (made != null)
        {
            made.lastUsed = clock;
            return made.id;
        }
        // A key already queued is not queued again; the tag is copied so later changes to the
        // caller's tag don't reach the queue.
        WANTED.putIfAbsent(key, new Wanted(mob.copy(), turn, outline, size, head));
        return null;
    }

    /** Make queued pictures within a time budget, and release ones unused for a while. */
    static void tick()
    {
        clock++;
        var client = Minecraft.getInstance();
        if (client.level == null)
        {
            if (!MADE.isEmpty() || !WANTED.isEmpty()) forgetAll(client); // left the world
            return;
        }
        // at most about 10 ms of making per tick
        long start = System.nanoTime();
        var it = WANTED.entrySet().iterator();
        // The budget is checked before each picture, so at least one is made per tick when any are
        // queued.
        while (it.hasNext() && System.nanoTime() - start < 10_000_000L)
        {
            var entry = it.next();
            // Taken off the queue before making, so a failure is stored as a null picture and not
            // retried every tick.
            it.remove();
            var made = new Picture(make(client, entry.getValue()));
            made.lastUsed = clock;
            MADE.put(entry.getKey(), made);
        }
        // Every 100 ticks, drop pictures unused for 1200 ticks; only ones with a texture have
        // anything to release.
        if (clock % 100 == 0) MADE.entrySet().removeIf(e ->
        {
            if (clock - e.getValue().lastUsed < 1200) return false;
            if (e.getValue().id != null) client.getTextureManager().release(e.getValue().id);
            return true;
        });
    }

    /** Release every made picture and drop all queued ones. */
    private static void forgetAll(Minecraft client)
    {
        for (var made: MADE.values())
            if (made.id != null) client.getTextureManager().release(made.id);
        MADE.clear();
        WANTED.clear();
    }

    /** Render one picture and register it as a texture; null when the mob or the render fails. */
    @Nullable
    private static Identifier make(Minecraft client, Wanted want)
    {
        NativeImage image = null;
        try
        {
            var display = EntityType.create(LegacyTags.input(want.mob(), client.level.registryAccess()), client.level,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, true))
                    .map(LookProbe::displayCopy).orElse(null);
            if (!(display instanceof LivingEntity living)) return null;
            // clear hurt, death, fire and frozen looks
            living.hurtTime = 0;
            living.deathTime = 0;
            living.setRemainingFireTicks(0);
            living.setTicksFrozen(0);
            if (LookProbe.aquatic(living)) LookProbe.submerge(living);
            // floorMod wraps any turn index into TURNS.
            float yaw = ExhibitSignBlockEntity.TURNS[Math.floorMod(want.turn(), ExhibitSignBlockEntity.TURNS.length)];
            // an unframed render to measure the sprite, then the real one, framed to fill the picture
            var sprite = LookProbe.render(living, LookProbe.Framing.NONE, yaw);
            if (sprite == null) return null;
            var framing = want.head() ? headFraming(living, sprite) : LookProbe.Framing.of(sprite);
            // The measuring sprite is only needed for framing and is closed before the real
            // render.
            sprite.close();
            image = LookProbe.render(living, framing, yaw);
            if (image == null) return null;
            if (want.head()) round(image);
            // 96 / size must be a whole factor: 48 shrinks by 2.
            if (want.size() < 96)                  // rendered at 96, averaged down to the wanted size
            {
                var shrunk = shrink(image, 96 / want.size());
                image.close();
                image = shrunk;
            }
            // A two-pixel ring at full size, one pixel once shrunk.
            int ring = image.getWidth() >= 96 ? 2 : 1;
            outline(image, OUTLINE[Math.floorMod(want.outline(), OUTLINE.length)], ring);
            // The counter never goes back, so each registered texture id is new.
            var id = ZooSigns.id("exhibit_sign/picture_" + pictures++);
            client.getTextureManager().register(id,
                    new DynamicTexture(() -> "Zoo Signs sign picture", image));
            return id;
        }
        catch (Throwable threw)
        {
            if (image != null) image.close();
            return null;
        }
    }

    /**
     * The framing for a head picture: estimates the head's size and eye height from the mob's bounding box,
     * centres on the visible pixels in a band around the eyes of {@code sprite}, and zooms to fit the head.
     */
    static LookProbe.Framing headFraming(LivingEntity living, NativeImage sprite)
    {
        int size = 96;
        // Pixels per block in the 96-pixel sprite, with y growing downward. Example: height 2,
        // width 0.6 gives 40.32 / 2 = 20.16, feet at 68.16, and eye height 1.62 puts the eye at
        // 35.5.
        float spriteZ = size * 0.42f / Math.max(0.2f, Math.max(living.getBbHeight(), living.getBbWidth() * 1.2f));
        float spriteFeet = size / 2f + living.getBbHeight() * spriteZ / 2f;
        float spriteEyeY = spriteFeet - living.getEyeHeight() * spriteZ;

        // Scan the band around the eye line for the head's horizontal extent.
        float headSize = Math.max(0.25f, Math.min(1.2f, 0.55f * living.getBbWidth() + 0.15f * living.getBbHeight())) * spriteZ;
        // The band reaches 60% of a head above the eye line and 40% below it.
        int from = Math.max(0, (int) (spriteEyeY - headSize * 0.60f ));
        int to = Math.min(size - 1, (int) (spriteEyeY + headSize * 0.40f));
        int minX = size;
        int maxX = -1;
        for (int y = from; y <= to; y++)
            for (int x = 0; x < size; x++)
                if ((LookProbe.abgr(sprite, x, y) >>> 24) != 0)
                {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                }
        float eyeX;
        if (maxX < 0) eyeX = size / 2f;              // nothing visible in the band: centre
        else
        {
            eyeX = (minX + maxX + 1) / 2f;
            // The measured width may move the estimate only within 0.6..1.3 of it.
            headSize = Math.max(headSize * 0.6f, Math.min(headSize * 1.3f, maxX - minX + 1));
        }

        // Zoom so 1.35 heads span 82% of the picture, held within 1..8.
        float zoom = Math.max(1f, Math.min(8f, size * 0.82f / (headSize * 1.35f)));
        float eyeFracX = size / 2f - (eyeX - size / 2f) * zoom;
        float eyeFracY = size / 2f - (spriteEyeY + headSize * 0.08f - size / 2f) * zoom;
        return new LookProbe.Framing(zoom, eyeFracX, eyeFracY);
    }

    /** Clear the pixels outside a centred disc. */
    static void round(NativeImage image)
    {
        int n = image.getWidth();
        float c = (n - 1) / 2f;
        // At 96 pixels the disc radius is 46.08.
        float reach = n * 0.48f;
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                if ((x - c) * (x - c) + (y - c) * (y - c) > reach * reach)
                    image.setPixelABGR(x, y, 0);
    }

    /** Area-average a square image down by an integer factor. */
    private static NativeImage shrink(NativeImage big, int by)
    {
        int size = big.getWidth() / by;
        var out = new NativeImage(size, size, true);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
            {
                long r = 0, g = 0, b = 0, a = 0;
                for (int dy = 0; dy < by; dy++)
                    for (int dx = 0; dx < by; dx++)
                    {
                        int color = LookProbe.abgr(big, x * by + dx, y * by + dy);
                        long alpha = color >>> 24;
                        a += alpha;
                        // Colours are summed alpha-weighted and later divided by total alpha, so
                        // clear pixels add no colour. In ABGR, red is the low byte.
                        r += (color & 255) * alpha;
                        g += ((color >> 8) & 255) * alpha;
                        b += ((color >> 16) & 255) * alpha;
                    }
                int n = by * by;
                int alpha = (int) (a / n);
                // Alpha-weighted colour, cut to fully opaque or fully clear.
                if (alpha >= 110 && a != 0)
                    out.setPixelABGR(x, y, 0xFF000000
                            | ((int) (b / a)) << 16 | ((int) (g / a)) << 8 | (int) (r / a));
                else out.setPixelABGR(x, y, 0);
            }
        return out;
    }

    /** Clear half-transparent pixels, then draw an outline of the given colour and width around the rest. */
    static void outline(NativeImage image, int colour, int width)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        var mask = new boolean[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                mask[y * w + x] = (LookProbe.abgr(image, x, y) >>> 24) >= 110;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (!mask[y * w + x]) image.setPixelABGR(x, y, 0);
        if (colour >>> 24 == 0) return; // transparent colour: no outline
        // The +1 rounds the corners: at width 2, offset (1, 2) is in reach but (2, 2) is not.
        int reach = width * width + 1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            {
                // Only cleared pixels become outline, so the ring sits outside the mob.
                if (mask[y * w + x]) continue;
                boolean near = false;
                for (int dy = -width; dy <= width && !near; dy++)
                    for (int dx = -width; dx <= width && !near; dx++)
                        if (dx * dx + dy * dy <= reach
                                && x + dx >= 0 && y + dy >= 0 && x + dx < w && y + dy < h
                                && mask[(y + dy) * w + x + dx])
                            near = true;
                if (near) image.setPixelABGR(x, y, colour);
            }
    }
}
