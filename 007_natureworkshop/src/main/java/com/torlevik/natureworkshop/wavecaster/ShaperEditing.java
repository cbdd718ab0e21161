package com.torlevik.natureworkshop.wavecaster;

import java.util.function.Consumer;

import net.minecraft.world.InteractionHand;

/**
 * Hook through which a sneak-use of the shaper opens its editor; the client
 * installs the opener.
 */
public final class ShaperEditing {
    /**
     * A no-op until the client installs an opener, so open does nothing where no opener was set.
     */
    private static Consumer<InteractionHand> opener = h -> {};

    private ShaperEditing() {
    }

    /**
     * Replaces any opener set earlier.
     */
    public static void setOpener(Consumer<InteractionHand> open) {
        opener = open;
    }

    public static void open(InteractionHand hand) {
        opener.accept(hand);
    }
}
