/*
 * Writes the fields in declaration order, with a presence flag ahead of the optional biome. decode
 * reads them back in exactly that order. handle passes every field to PaintToolSettings.apply,
 * which does all of the checking.
 */
package com.torlevik.biomepalette.net;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Client -> server: the paint tool's settings changed. Ignored unless the player is actually
 * holding a Biome Paint item — the stack is re-validated server-side.
 */
public record PaintToolPacket(boolean offhand, int slot, class_2960 biome, int radius, int target, int blend) {

    public static void encode(PaintToolPacket msg, class_2540 buf) {
        buf.writeBoolean(msg.offhand);
        buf.method_10804(msg.slot);
        // The flag lets a null biome cross the wire; decode reads an id only when the flag is
        // true.
        buf.writeBoolean(msg.biome != null);
        if (msg.biome != null) {
            buf.method_10812(msg.biome);
        }
        buf.method_10804(msg.radius);
        buf.method_10804(msg.target);
        buf.method_10804(msg.blend);
    }

    public static PaintToolPacket decode(class_2540 buf) {
        return new PaintToolPacket(
                buf.readBoolean(),
                buf.method_10816(),
                buf.readBoolean() ? buf.method_10810() : null,
                buf.method_10816(),
                buf.method_10816(),
                buf.method_10816());
    }

    public static void handle(PaintToolPacket msg, class_3222 sender) {
        PaintToolSettings.apply(sender, msg.offhand, msg.slot, msg.biome, msg.radius, msg.target, msg.blend);
    }
}
