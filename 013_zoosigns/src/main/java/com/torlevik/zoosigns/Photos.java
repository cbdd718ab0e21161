/*
 * Turns chunked uploads from a player into photo items. receive collects each player's chunks
 * under the player's UUID, joins them in index order once all have arrived, and hands the bytes to
 * print, which checks them with size, charges one paper unless the player has instabuild, writes
 * the file through store and gives the item built by photo. read serves the bytes back by id,
 * looking in the current folder and then in the older one. Ids come from random UUID strings,
 * which match the pattern validId checks.
 */
package com.torlevik.zoosigns;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

// Photographs. The client uploads the image bytes in chunks. Each photo is a file
// in <world>/zoosigns_photos/<uuid>.png and an item carrying that uuid.
public final class Photos {
    private Photos() {}

    public static final int PHOTO_W = 384;
    public static final int PHOTO_H = 256;
    public static final int PORTRAIT = 256;
    public static final int MAX_BYTES = 600_000; // largest accepted image
    public static final int CHUNK = 30_000;     // bytes per upload packet
    /**
     * Values for the Kind tag; receive turns any kind other than PORTRAIT_KIND into PHOTO.
     */
    public static final int PHOTO = 0;      // gallery shot; kind 1 = portrait
    public static final int PORTRAIT_KIND = 1;

    /**
     * Lowercase hyphenated UUID form, as UUID.toString produces; requiring it means an id holds no
     * path separators before it becomes part of a file name.
     */
    private static final java.util.regex.Pattern ID = java.util.regex.Pattern
            .compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    public static boolean validId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    private static java.nio.file.Path dir(net.minecraft.server.MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("zoosigns_photos");
    }

    // Read-only fallback folder for photos stored under the old name;
    // new shots always go to zoosigns_photos.
    private static java.nio.file.Path oldDir(net.minecraft.server.MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("terrariums_photos");
    }

    // The PNG bytes for an id, or null for an unknown/invalid id.
    public static byte @Nullable [] read(net.minecraft.server.MinecraftServer server, String id) {
        if (!validId(id)) return null;
        try {
            java.nio.file.Path file = dir(server).resolve(id + ".png");
            // The older folder is tried only when the file is absent from the current one.
            if (!java.nio.file.Files.exists(file)) file = oldDir(server).resolve(id + ".png");
            return java.nio.file.Files.exists(file)
                    ? java.nio.file.Files.readAllBytes(file) : null;
        } catch (Exception ignored) {
            // Any read failure answers the same as an unknown id.
            return null;
        }
    }

    // Validate the image and store it; returns the new id, or null if rejected.
    public static @Nullable String store(net.minecraft.server.MinecraftServer server, byte[] png) {
        // The bytes are checked again here, so a call from elsewhere also rejects unreadable or
        // oversized images.
        int[] size = size(png);
        if (size == null) return null;
        String id = java.util.UUID.randomUUID().toString();
        try {
            java.nio.file.Files.createDirectories(dir(server));
            java.nio.file.Files.write(dir(server).resolve(id + ".png"), png);
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    // Width and height of a readable image between 8 and 1024 pixels a side,
    // or null for a bad one.
    public static int @Nullable [] size(byte[] png) {
        if (png == null || png.length == 0 || png.length > MAX_BYTES) return null;
        try (javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(
                new java.io.ByteArrayInputStream(png))) {
            java.util.Iterator<javax.imageio.ImageReader> readers =
                    javax.imageio.ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            javax.imageio.ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                // Header dimensions are checked before the pixels are decoded; the decoded image
                // is checked against the same bounds below.
                if (w < 8 || h < 8 || w > 1024 || h > 1024) return null;
                java.awt.image.BufferedImage image = reader.read(0);
                return image != null && image.getWidth() >= 8 && image.getHeight() >= 8
                        && image.getWidth() <= 1024 && image.getHeight() <= 1024
                        ? new int[]{image.getWidth(), image.getHeight()} : null;
            } finally {
                // The reader is disposed on every path, including the early return above.
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One player's upload in progress: parts has a slot per expected chunk, filled by index, and
     * arrived counts the filled slots.
     */
    private static final class Upload {
        final int id, kind;
        final String mob;
        final byte[][] parts;
        int arrived;

        Upload(int id, int count, int kind, String mob) {
            this.id = id;
            this.kind = kind;
            this.mob = mob;
            parts = new byte[count][];
        }
    }

    private static final java.util.Map<java.util.UUID, Upload> UPLOADS = new java.util.HashMap<>();

    // One chunk of an upload; chunks are assembled by upload id, and the photo is
    // printed once every chunk has arrived.
    public static void receive(ServerPlayer player, int id, int index, int count, int kind,
            String mob, byte[] data) {
        // At most 21 chunks of CHUNK bytes (630,000) leaves room for MAX_BYTES; size enforces the
        // exact 600,000 limit after joining.
        if (count <= 0 || count > 21 || index < 0 || index >= count || data.length > CHUNK) return;
        Upload upload = UPLOADS.get(player.getUUID());
        // A chunk carrying a different upload id discards any unfinished upload from that player
        // and starts over, taking kind and mob from this chunk.
        if (upload == null || upload.id != id) {
            upload = new Upload(id, count, kind == PORTRAIT_KIND ? PORTRAIT_KIND : PHOTO,
                    mob == null ? "" : mob);
            UPLOADS.put(player.getUUID(), upload);
        }
        // Repeated indexes and chunks whose count disagrees with the upload are dropped, so
        // arrived reaches count only when every slot holds data.
        if (upload.parts.length != count || upload.parts[index] != null) return;
        upload.parts[index] = data;
        if (++upload.arrived < count) return;
        // Removed before printing, so the next chunk with this id starts a new upload.
        UPLOADS.remove(player.getUUID());

        int total = 0;
        // For example, chunks of 30,000, 30,000 and 12,000 bytes give a total of 72,000, copied at
        // offsets 0, 30,000 and 60,000.
        for (byte[] part : upload.parts) total += part.length;
        byte[] png = new byte[total];
        int at = 0;
        for (byte[] part : upload.parts) {
            System.arraycopy(part, 0, png, at, part.length);
            at += part.length;
        }
        print(player, png, upload.kind, upload.mob);
    }

    private static void print(ServerPlayer player, byte[] png, int kind, String mob) {
        int[] size = size(png);
        if (size == null) return;
        // Players with instabuild print without needing or spending paper.
        boolean free = player.getAbilities().instabuild;
        if (!free && player.getInventory().countItem(Items.PAPER) <= 0) {
            Notices.tell(player,
                    Component.translatable("message.zoosigns.camera.no_paper"), true);
            return;
        }
        // The file is written before the paper is taken, so a failed write costs the player
        // nothing.
        String id = store(player.level().getServer(), png);
        if (id == null) return;
        if (!free) player.getInventory().clearOrCountMatchingItems(
                stack -> stack.is(Items.PAPER), false, 1, player.inventoryMenu.getCraftSlots());
        ItemStack photo = photo(id, kind, size[0], size[1], mob, player.getGameProfile().name());
        // With a full inventory the photo is dropped at the player instead.
        if (!player.getInventory().add(photo)) player.drop(photo, false, Prediction.SERVER_ONLY);
    }

    /**
     * Builds the photo stack; the Mob tag is left out when mob is null or empty, which PhotoItem's
     * getName then treats as a plain photo.
     */
    public static ItemStack photo(String id, int kind, int w, int h, String mob,
            String by) {
        ItemStack stack = new ItemStack(Zoo.PHOTO.get());
        CompoundTag data = new CompoundTag();
        data.putString("Photo", id);
        data.putInt("Kind", kind);
        data.putInt("W", w);
        data.putInt("H", h);
        if (mob != null && !mob.isEmpty()) data.putString("Mob", mob);
        if (by != null) data.putString("By", by);
        Zoo.setData(stack, data);
        return stack;
    }
}
