package com.torlevik.natureworkshop.wavecaster;

import java.util.function.Consumer;

import net.minecraft.class_1268;

/**
 * Hook through which a sneak-use of the shaper opens its editor; the client
 * installs the opener.
 */
public final class ShaperEditing {
    /**
     * Starts as a no-op, so open() does nothing on a side where no opener was installed.
     */
    private static Consumer<class_1268> opener = h -> {};

    private ShaperEditing() {
    }

    public static void setOpener(Consumer<class_1268> open) {
        opener = open;
    }

    public static void open(class_1268 hand) {
        opener.accept(hand);
    }
}
