package com.torlevik.biomepalette.net;

import com.torlevik.biomepalette.menu.TintingTableMenu;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Client -> server: the player picked a biome in the tinting table menu. A null biome means
 * "nothing selected".
 */
public record SelectBiomePacket(@Nullable class_2960 biome) {

    public static void encode(SelectBiomePacket msg, class_2540 buf) {
        // The presence flag lets "nothing selected" travel as null.
        buf.writeBoolean(msg.biome != null);
        if (msg.biome != null) {
            buf.method_10812(msg.biome);
        }
    }

    public static SelectBiomePacket decode(class_2540 buf) {
        return new SelectBiomePacket(buf.readBoolean() ? buf.method_10810() : null);
    }

    /** Server-thread; ignored unless the sender's open menu is a tinting table menu. */
    public static void handle(SelectBiomePacket msg, class_3222 sender) {
        if (sender.field_7512 instanceof TintingTableMenu menu) {
            menu.selectBiome(msg.biome());
        }
    }
}
