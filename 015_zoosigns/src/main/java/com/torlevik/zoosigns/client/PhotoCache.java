package com.torlevik.zoosigns.client;

import com.torlevik.zoosigns.Photos;
import com.torlevik.zoosigns.ZooPackets;
import com.torlevik.zoosigns.ZooSigns;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * This client's copy of the pictures the server has given it, decoded and uploaded as textures, ready to
 * show. One texture is made per picture and outline.
 */
public final class PhotoCache {
    private PhotoCache() {}

    /** A decoded picture uploaded as a texture, with its size. */
    public record Shown(class_2960 texture, int width, int height) {}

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
     * Ids already requested, so each is asked for once until the world is left.
     */
    private static final Set<String> ASKED = new HashSet<>();
    private static int clock;
    /**
     * This counter is never reset, even when everything is cleared, so texture names are never
     * reused.
     */
    private static int made;

    /** The picture {@code id} with {@code outline} — asking the server for it if need be, or
     *  {@code null} while it has not arrived. */
    @Nullable
    public static Shown get(final String id, final int outline) {
        if (!Photos.validId(id)) {
            return null; // not a valid photo id: never something we ask the server about
        }
        // For example "abc/2". Each outline of a picture gets its own texture.
        final String key = id + '/' + outline;
        Made made = MADE.get(key);
        if (made != null) {
            made.lastUsed = clock;
            return made.shown;
        }

        final byte[] raw = RAW.get(id);
        if (raw == null) {
            // add() is false for an id already asked about. One request serves all the frames
            // spent waiting.
            if (ASKED.add(id)) {
                ZooClient.send(new ZooPackets.WantPhoto(id));
            }
            return null;
        }

        // A null result is cached too, so unreadable bytes are decoded once, not every frame.
        made = new Made(make(raw, outline));
        made.lastUsed = clock;
        MADE.put(key, made);
        return made.shown;
    }

    /** The server's answer: these bytes are this id's picture. */
    public static void arrived(final String id, final byte[] data) {
        // Entries already made for this id are not rebuilt.
        RAW.put(id, data);
    }

    @Nullable
    private static Shown make(final byte[] raw, final int outline) {
        if (raw.length == 0) {
            return null; // an empty answer: nothing to show
        }
        try (InputStream in = new ByteArrayInputStream(raw)) {
            final class_1011 image = class_1011.method_4309(in);
            if (outline > 0) {
                // A 3px ring in the outline's colour.
                SignPictures.outline(image, SignPictures.OUTLINE[Math.floorMod(outline, SignPictures.OUTLINE.length)],
                        3);
            }
            final class_2960 texture = ZooSigns.id("photo/picture_" + made++);
            class_310.method_1551().method_1531()
                    .method_4616(texture, new class_1043(image));
            return new Shown(texture, image.method_4307(), image.method_4323());
        } catch (final Throwable broken) {
            return null; // bytes that cannot be read: drawing around the hole beats dying on it
        }
    }

    /* ── upkeep ── */

    /** Let unused pictures go, and empty everything when there is no world. */
    static void tick() {
        clock++;
        final class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            // The textures are released before the maps are emptied, since MADE holds the only
            // record of them.
            if (!MADE.isEmpty() || !RAW.isEmpty() || !ASKED.isEmpty()) {
                for (final Made made : MADE.values()) {
                    if (made.shown != null) {
                        mc.method_1531().method_4615(made.shown.texture());
                    }
                }
                MADE.clear();
                RAW.clear();
                ASKED.clear();
            }
            return;
        }
        if (clock % 100 != 0) {
            return;
        }
        // Every 100 ticks, release what has not been drawn for IDLE ticks; RAW keeps the bytes to make it again.
        MADE.entrySet().removeIf(entry -> {
            if (clock - entry.getValue().lastUsed < IDLE) {
                return false;
            }
            if (entry.getValue().shown != null) {
                mc.method_1531().method_4615(entry.getValue().shown.texture());
            }
            return true;
        });
    }
}
