package com.torlevik.zoosigns.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.torlevik.zoosigns.Photos;
import com.torlevik.zoosigns.ZooPackets;
import com.torlevik.zoosigns.ZooSigns;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * This client's copy of the pictures the server has given it, decoded and uploaded as textures, ready to
 * show. One texture is made per picture and outline.
 */
public final class PhotoCache {
    private PhotoCache() {}

    /** A decoded picture uploaded as a texture, with its size. */
    public record Shown(Identifier texture, int width, int height) {}

    /** Ticks without use after which a made picture is released. */
    private static final int IDLE = 1200;

    /** One picture at one outline, made once: {@code null} is a picture that could not be read, which
     *  is kept as an answer too, so unreadable bytes are not decoded again every frame. */
    private static final class Made {
        @Nullable final Shown shown;
        int lastUsed;

        Made(@Nullable final Shown shown) {
            this.shown = shown;
        }
    }

    /** id → the picture's bytes as received. */
    private static final Map<String, byte[]> RAW = new HashMap<>();
    /** {@code id/outline} → what that outline makes of that picture. */
    private static final Map<String, Made> MADE = new HashMap<>();
    /**
     * Ids already asked for. A request goes out once per id, even if no answer ever comes, until a
     * world is left and tick empties the set.
     */
    private static final Set<String> ASKED = new HashSet<>();
    private static int clock;
    /**
     * Counts every texture made and is never reset, so picture_0, picture_1 and so on never reuse
     * a name, not even across worlds.
     */
    private static int made;

    /** The picture {@code id} with {@code outline} — asking the server for it if need be, or
     *  {@code null} while it has not arrived. */
    @Nullable
    public static Shown get(final String id, final int outline) {
        if (!Photos.validId(id)) {
            return null; // not a valid photo id: never something we ask the server about
        }
        // One entry per picture and outline, so "abc/0" and "abc/2" are made and released apart.
        final String key = id + '/' + outline;
        Made made = MADE.get(key);
        if (made != null) {
            made.lastUsed = clock;
            return made.shown;
        }

        final byte[] raw = RAW.get(id);
        if (raw == null) {
            if (ASKED.add(id)) {
                ClientPacketDistributor.sendToServer(new ZooPackets.WantPhoto(id));
            }
            return null;
        }

        // Kept even when make gives null, so unreadable bytes stay an answer until the idle sweep
        // drops them.
        made = new Made(make(raw, outline));
        made.lastUsed = clock;
        MADE.put(key, made);
        return made.shown;
    }

    /** The server's answer: these bytes are this id's picture. */
    public static void arrived(final String id, final byte[] data) {
        RAW.put(id, data);
    }

    @Nullable
    private static Shown make(final byte[] raw, final int outline) {
        if (raw.length == 0) {
            return null; // an empty answer: nothing to show
        }
        try (InputStream in = new ByteArrayInputStream(raw)) {
            final NativeImage image = NativeImage.read(in);
            // 0 or less means no ring. floorMod wraps any other value into OUTLINE: with n
            // entries, n + 1 picks entry 1.
            if (outline > 0) {
                // A 3px ring in the outline's colour.
                SignPictures.outline(image, SignPictures.OUTLINE[Math.floorMod(outline, SignPictures.OUTLINE.length)],
                        3);
            }
            final Identifier texture = ZooSigns.id("photo/picture_" + made++);
            Minecraft.getInstance().getTextureManager()
                    .register(texture, new DynamicTexture(() -> "Zoo Signs photo", image));
            return new Shown(texture, image.getWidth(), image.getHeight());
        } catch (final Throwable broken) {
            return null; // bytes that cannot be read: drawing around the hole beats dying on it
        }
    }

    /* ── upkeep ── */

    /** Let unused pictures go, and empty everything when there is no world. */
    static void tick() {
        clock++;
        final Minecraft mc = Minecraft.getInstance();
        // With no world, every texture is released and bytes and requests are forgotten, so the
        // next world asks afresh.
        if (mc.level == null) {
            if (!MADE.isEmpty() || !RAW.isEmpty() || !ASKED.isEmpty()) {
                for (final Made made : MADE.values()) {
                    if (made.shown != null) {
                        mc.getTextureManager().release(made.shown.texture());
                    }
                }
                MADE.clear();
                RAW.clear();
                ASKED.clear();
            }
            return;
        }
        // At 20 ticks a second, the sweep runs every 5 seconds and IDLE is 60 seconds without use.
        if (clock % 100 != 0) {
            return;
        }
        // Every 100 ticks, release what has not been drawn for IDLE ticks; RAW keeps the bytes to make it again.
        MADE.entrySet().removeIf(entry -> {
            if (clock - entry.getValue().lastUsed < IDLE) {
                return false;
            }
            // Null answers have no texture to release. Their bytes are decoded again on the next
            // get.
            if (entry.getValue().shown != null) {
                mc.getTextureManager().release(entry.getValue().shown.texture());
            }
            return true;
        });
    }
}
