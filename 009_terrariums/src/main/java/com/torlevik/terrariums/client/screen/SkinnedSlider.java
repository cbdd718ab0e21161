package com.torlevik.terrariums.client.screen;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * A slider that {@link FixedScaleScreen} draws in its tank skin instead of the vanilla look;
 * subclasses say what the value means through {@code updateMessage} and {@code applyValue}.
 */
public abstract class SkinnedSlider extends AbstractSliderButton {

    protected SkinnedSlider(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message, value);
    }

    /** Where the handle stands, 0 to 1. */
    public double position() {
        // value is kept between 0 and 1 by AbstractSliderButton, and this exposes it so the skin
        // can place the handle.
        return value;
    }
}
