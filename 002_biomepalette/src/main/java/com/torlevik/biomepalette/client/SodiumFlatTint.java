/*
 * Keeps one block position per thread between enterBlend and exitBlend, storing
 * origin.method_10062(). position returns null on a thread where no blend is active, because
 * exitBlend removes the value.
 */
package com.torlevik.biomepalette.client;

import net.minecraft.class_2338;

public final class SodiumFlatTint {

    private SodiumFlatTint() {}

    private static final ThreadLocal<class_2338> POSITION = new ThreadLocal<>();

    public static void enterBlend(class_2338 origin) {
        POSITION.set(origin.method_10062());
    }

    public static void exitBlend() {
        POSITION.remove();
    }

    public static class_2338 position() {
        return POSITION.get();
    }
}
