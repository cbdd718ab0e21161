package com.torlevik.zoosigns;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * A developed photograph's whereabouts on disk, and the upload of its bytes.
 *
 * <p>The server names every file itself -- clients never choose a path -- and
 * re-checks every picture it accepts.</p>
 */
public final class Photos
{
    /** The 3:2 size the viewfinder frames and a finished print carries. */
    public static final int PHOTO_W = 384, PHOTO_H = 256;

    /** A portrait's edge. */
    public static final int PORTRAIT = 256;

    /** One print's biggest size, in bytes. */
    public static final int MAX_BYTES = 600_000;

    /** Payload bytes per upload packet. */
    public static final int CHUNK = 30_000;

    /** Which kind of print a picture became. */
    public static final int PHOTO = 0, PORTRAIT_KIND = 1;

    private Photos()
    {
    }

    // Identifiers are lowercase hex UUIDs -- checking the shape keeps any string
    // a client invents from ever reaching the file system.
    private static final Pattern ID = Pattern.compile(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    public static boolean validId(String id)
    {
        return id != null && ID.matcher(id).matches();
    }

    private static Path dir(MinecraftServer server)
    {
        return server.getWorldPath(LevelResource.ROOT).resolve(ZooSigns.MODID + "_photos");
    }

    // Picture folder under the old mod id -- read-only fallback so older prints still show.
    private static Path oldDir(MinecraftServer server)
    {
        return server.getWorldPath(LevelResource.ROOT).resolve(ZooSigns.OLD_MODID + "_photos");
    }

    /** The PNG a photograph carries, or null if its id is invalid or its file is gone. */
    public static @Nullable byte[] read(MinecraftServer server, String id)
    {
        if (!validId(id))
            return null;
        try
        {
            Path file = dir(server).resolve(id + ".png");
            // The current folder wins. The old one is consulted only when the file is missing
            // there.
            if (!Files.exists(file))
                file = oldDir(server).resolve(id + ".png");   // old prints
            // A file missing from both folders, or any read error, gives null.
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        }
        catch (Exception broken)
        {
            return null;
        }
    }

    /** Saves {@code png} under a fresh id; accepts it only if it really is a picture. */
    public static @Nullable String store(MinecraftServer server, byte[] png)
    {
        // Nothing is written unless the bytes pass size().
        int[] size = size(png);
        if (size == null)
            return null;

        // A random UUID's string form is lowercase hex in the shape ID matches, so read() accepts
        // every id stored here.
        String id = UUID.randomUUID().toString();
        try
        {
            Files.createDirectories(dir(server));
            Files.write(dir(server).resolve(id + ".png"), png);
            return id;
        }
        catch (Exception unwritable)
        {
            return null;
        }
    }

    /** A picture's dimensions, or null if the bytes aren't one of a sane size. */
    public static @Nullable int[] size(byte[] png)
    {
        // The size cap is checked before any decoding, so an oversized payload never reaches
        // ImageIO.
        if (png == null || png.length == 0 || png.length > MAX_BYTES)
            return null;
        try
        {
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(png)))
            {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext())
                    return null;
                ImageReader reader = readers.next();
                try
                {
                    reader.setInput(in);
                    int w = reader.getWidth(0), h = reader.getHeight(0);
                    // The header's declared size is checked before read(0), so a picture claiming
                    // huge dimensions is refused before its pixels are allocated. Both edges must
                    // fall within 8 to 1024.
                    if (w < 8 || h < 8 || w > 1024 || h > 1024)
                        return null;
                    BufferedImage image = reader.read(0);
                    // The decoded image is held to the same bounds again, whatever the header
                    // said.
                    if (image == null || image.getWidth() < 8 || image.getHeight() < 8
                        || image.getWidth() > 1024 || image.getHeight() > 1024)
                        return null;
                    return new int[]{image.getWidth(), image.getHeight()};
                }
                finally
                {
                    reader.dispose();
                }
            }
        }
        catch (Exception notAPicture)
        {
            return null;
        }
    }

    // ═════════════════════════ Uploads ═══════════════════════════════════

    /** A picture still arriving piece by piece. */
    private static final class Upload
    {
        final int id;
        final int kind;
        final String mob;
        final byte[][] parts;
        int arrived;

        Upload(int id, int count, int kind, String mob)
        {
            this.id = id;
            this.kind = kind;
            this.mob = mob;
            this.parts = new byte[count][];
        }
    }

    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    /** Takes one piece; once the last arrives, prints the reassembled picture. */
    public static void receive(ServerPlayer player,
        int upload, int index, int count, int kind, String mob, byte[] data)
    {
        // At most 21 pieces of at most CHUNK bytes bound one upload to 630,000 bytes. Anything
        // over MAX_BYTES is still refused later by size().
        if (count <= 0 || count > 21 || index < 0 || index >= count || data.length > CHUNK)
            return;

        Upload u = UPLOADS.get(player.getUUID());
        // Each player has one upload in progress. A new upload id throws away whatever was still
        // arriving under the old one.
        if (u == null || u.id != upload)
            UPLOADS.put(player.getUUID(), u = new Upload(upload, count,
                kind == PORTRAIT_KIND ? PORTRAIT_KIND : PHOTO, mob == null ? "" : mob));

        // A piece whose count disagrees, or whose slot is already filled, is dropped. That way
        // arrived counts distinct pieces, and reaching count means no slot is null.
        if (u.parts.length != count || u.parts[index] != null)
            return;
        u.parts[index] = data;

        if (++u.arrived < count)   // wait for every piece, in whatever order they come
            return;
        // The entry is removed before printing, so a refused picture leaves nothing behind.
        UPLOADS.remove(player.getUUID());

        int total = 0;
        for (byte[] part : u.parts)
            total += part.length;

        byte[] png = new byte[total];
        int at = 0;
        for (byte[] part : u.parts)
        {
            System.arraycopy(part, 0, png, at, part.length);
            at += part.length;
        }

        print(player, png, u.kind, u.mob);
    }

    /** Charges a sheet of paper, files the picture, and hands over the print. */
    private static void print(ServerPlayer player,
        byte[] png, int kind, String mob)
    {
        // The reassembled bytes are checked again here, since the pieces themselves were never
        // inspected.
        int[] size = size(png);
        if (size == null)
            return;

        // Creative players print for free.
        boolean free = player.getAbilities().instabuild;
        if (!free && player.getInventory().countItem(Items.PAPER) <= 0)
        {
            Notices.tell(player,
                Component.translatable("message.zoosigns.camera.no_paper"), true);
            return;
        }

        // The paper is taken only after the file is written, so a failed write costs the player
        // nothing.
        String id = store(player.level().getServer(), png);
        if (id == null)
            return;

        if (!free)
            player.getInventory().clearOrCountMatchingItems(
                s -> s.is(Items.PAPER), 1,
                player.inventoryMenu.getCraftSlots());

        ItemStack photo = photo(id, kind, size[0], size[1], mob, player.getGameProfile().name());
        // With a full inventory, the print is dropped at the player's feet.
        if (!player.getInventory().add(photo))
            player.drop(photo, false);
    }

    /** A print, named and credited -- the data shape the item carries. */
    public static ItemStack photo(String id, int kind, int w, int h, String mob, String by)
    {
        ItemStack stack = new ItemStack(Zoo.PHOTO.get());
        CompoundTag data = new CompoundTag();
        data.putString("Photo", id);
        data.putInt("Kind", kind);
        data.putInt("W", w);
        data.putInt("H", h);
        // Photos send an empty mob, so their prints carry no Mob key.
        if (mob != null && !mob.isEmpty())
            data.putString("Mob", mob);
        if (by != null)
            data.putString("By", by);
        Zoo.setData(stack, data);
        return stack;
    }
}
