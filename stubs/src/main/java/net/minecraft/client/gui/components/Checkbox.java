// Stand-in for Minecraft's Checkbox (not served here): a labelled on/off box that flips when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    public interface OnValueChange {
        void onValueChange(Checkbox box, boolean value);
    }

    private boolean selected;
    private final OnValueChange onValueChange;

    protected Checkbox(int x, int y, int width, Component message, boolean selected, OnValueChange onValueChange) {
        super(x, y, width, 17, message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) { return new Builder(message, font); }

    public boolean selected() { return selected; }

    @Override
    public String toString() { return super.toString() + (selected ? " [x]" : " [ ]"); }

    @Override
    public void onPress(InputWithModifiers input) {
        selected = !selected;
        if (onValueChange != null) onValueChange.onValueChange(this, selected);
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;
        private OnValueChange onValueChange;
        private Tooltip tooltip;

        Builder(Component message, Font font) { this.message = message; this.font = font; }

        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder selected(boolean selected) { this.selected = selected; return this; }
        public Builder onValueChange(OnValueChange c) { this.onValueChange = c; return this; }
        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }

        public Checkbox build() {
            Checkbox box = new Checkbox(x, y, 17 + 4 + font.width(message), message, selected, onValueChange);
            box.setTooltip(tooltip);
            return box;
        }
    }
}
