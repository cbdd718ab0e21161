// Stand-in for Minecraft's AbstractWidget (not served here): a placed widget with message, tooltip, active/visible flags; clicks inside it reach onClick.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    private boolean focused;
    private final WidgetTooltipHolder tooltip = new WidgetTooltipHolder();

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setPosition(int x, int y) { this.x = x; this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public void setSize(int width, int height) { this.width = width; this.height = height; }
    public int getRight() { return x + width; }
    public int getBottom() { return y + height; }
    public ScreenRectangle getRectangle() { return new ScreenRectangle(x, y, width, height); }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip.set(tooltip); }
    public Tooltip getTooltip() { return tooltip.get(); }

    public boolean isActive() { return visible && active; }
    public boolean isHovered() { return isHovered; }
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return isActive() && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        tooltip.refreshTooltipForNextRenderPass(graphics, mouseX, mouseY, isHovered, focused, getRectangle());
    }

    /** Draws the widget: by default its box and its message, centred. */
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A default body here, whereas in Minecraft this method is abstract and each widget draws
        // itself.
        graphics.fill(x, y, x + width, y + height, active ? 0xFF6F6F6F : 0xFF2F2F2F);
        if (message != null) {
            var font = Minecraft.getInstance().font;
            graphics.centeredText(font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isActive() || !isValidClickButton(event.button())) return false;
        if (!isMouseOver(event.x(), event.y())) return false;
        // No click sound plays here: Minecraft plays it through playDownSound before onClick, and
        // playDownSound is empty in this class.
        onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (isValidClickButton(event.button())) {
            onRelease(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (isValidClickButton(event.button())) {
            onDrag(event, dx, dy);
            return true;
        }
        return false;
    }

    /** e.g. {@code Button "Done" at 10,20 150x20}, plus " (inactive)"/" (hidden)" when so. */
    @Override
    public String toString() {
        String name = getClass().getSimpleName().isEmpty() ? getClass().getName() : getClass().getSimpleName();
        return name + (message == null ? "" : " \"" + message.getString() + "\"") + " at " + x + "," + y + " "
                + width + "x" + height + (active ? "" : " (inactive)") + (visible ? "" : " (hidden)");
    }

    protected boolean isValidClickButton(int button) { return button == 0; }
    public void onClick(MouseButtonEvent event, boolean doubleClick) {}
    public void onRelease(MouseButtonEvent event) {}
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {}
    public void playDownSound(Object soundManager) {}
}
