package com.torlevik.biomepalette.net;

import com.torlevik.biomepalette.tint.TintableBlocks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Client -> server: the ids the client reports as tintable, stored per player.
 */
public record ReportTintablePacket(Set<class_2960> ids) {

    /** Most entries the decoder reads, so a forged count can't allocate unbounded memory. */
    private static final int MAX_ENTRIES = 8192;

    public static void encode(ReportTintablePacket msg, class_2540 buf) {
        buf.method_10804(msg.ids.size());
        for (class_2960 id : msg.ids) {
            buf.method_10812(id);
        }
    }

    public static ReportTintablePacket decode(class_2540 buf) {
        // A count of 100000 reads only 8192 ids; a negative count reads none and yields an empty
        // set.
        int count = Math.min(buf.method_10816(), MAX_ENTRIES);
        // At least 16 slots even for tiny counts; duplicate ids collapse in the set.
        Set<class_2960> ids = new HashSet<>(Math.max(16, count));
        for (int i = 0; i < count; i++) {
            ids.add(buf.method_10810());
        }
        return new ReportTintablePacket(ids);
    }

    public static void handle(ReportTintablePacket msg, class_3222 sender) {
        // Stored under the sender's method_5667 value.
        TintableBlocks.setReported(sender.method_5667(), msg.ids());
    }
}
