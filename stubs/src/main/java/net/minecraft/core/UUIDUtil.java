// Stand-in for Minecraft's UUIDUtil (not served here): UUIDs to and from the four-int array form saved data uses.
package net.minecraft.core;

import java.util.UUID;

public final class UUIDUtil {
    private UUIDUtil() {}

    public static int[] uuidToIntArray(UUID uuid) {
        long hi = uuid.getMostSignificantBits(), lo = uuid.getLeastSignificantBits();
        return new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo};
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
