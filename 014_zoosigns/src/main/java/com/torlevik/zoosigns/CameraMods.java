package com.torlevik.zoosigns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Photographs made by other camera mods. Their prints are known by item id; copying one files its
 * picture as one of this mod's photos, so a sign shows it like its own.
 */
public final class CameraMods {
    private CameraMods() {}

    /** Photo items of other camera mods, and the folder in the world where each keeps its pictures,
     *  one PNG per print, named by the id in the print's custom data. */
    private static final Map<String, String> PRINTS = Map.of(
            "exposure:photograph", "exposures",
            "exposure:aged_photograph", "exposures");

    /** Whether the stack is another camera mod's print. */
    public static boolean isPhoto(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && PRINTS.containsKey(id.toString());
    }

    /** The print's picture filed as a photo of this mod, as the data a sign's photo takes; null when its
     *  picture cannot be found or read. */
    public static @Nullable CompoundTag copy(MinecraftServer server, ItemStack stack) {
        // An item missing from PRINTS gives a null folder, which the next line turns away.
        String folder = PRINTS.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        String name = Zoo.data(stack).getStringOr("id", "");
        // Letters, digits, '_', '.' and '-' only, 1 to 96 of them. No path separator can get in,
        // so the resolved file stays in the folder. A print with no id reads as "" and stops here.
        if (folder == null || !name.matches("[A-Za-z0-9_.-]{1,96}")) return null;
        try {
            Path file = server.getWorldPath(LevelResource.ROOT).resolve(folder).resolve(name + ".png");
            byte[] png = Files.exists(file) ? Files.readAllBytes(file) : null;
            int[] size = Photos.size(png);
            // Stored only when Photos.size gave a size, so size[0] and size[1] below always have
            // one. Any failure to read or store lands in the catch and returns null.
            String id = size == null ? null : Photos.store(server, png);
            if (id == null) return null;
            CompoundTag printed = new CompoundTag();
            printed.putString("Photo", id);
            printed.putInt("Kind", Photos.PHOTO);
            printed.putInt("W", size[0]);
            printed.putInt("H", size[1]);
            return printed;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
