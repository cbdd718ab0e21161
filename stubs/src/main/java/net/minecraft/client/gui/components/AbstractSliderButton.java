// Stand-in for Minecraft's AbstractSliderButton (not served here): a 0..1 slider set by clicks, drags and arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Draws only the plain widget box and message, with no handle, whereas Minecraft's slider draws a
 * track and a handle at the current value.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    protected void setValue(double v) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, v));
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mx) {
        setValue((mx - (getX() + 4)) / (double) (width - 8));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 263 || event.key() == 262) { // left, right
            setValue(value + (event.key() == 263 ? -1.0 : 1.0) / (width - 8));
            return true;
        }
        return false;
    }
}
