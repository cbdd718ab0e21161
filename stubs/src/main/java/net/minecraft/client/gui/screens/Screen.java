// Stand-in for Minecraft's Screen (not served here): keeps title, size, widgets and focus; routes clicks, keys, typed characters and scrolls to its widgets; draws its widgets onto a recording GuiGraphicsExtractor.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Keeps one list to draw and one for input, sends keys and typed characters to the focused child,
 * and offers clicks and scrolls to children in order; the click, release and drag handlers share
 * the focus and drag state.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() { return title; }

    public static boolean hasControlDown() { return Minecraft.getInstance().hasControlDown(); }

    /** Called when the screen is shown or resized. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        init(width, height);
    }

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        if (!initialized) {
            initialized = true;
            rebuildWidgets();
            added();
        } else {
            rebuildWidgets();
        }
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    public void added() {}

    /**
     * Unlike Minecraft, whose rebuild runs setInitialFocus after init, this stub leaves focus
     * empty after every init and resize.
     */
    protected void rebuildWidgets() {
        clearWidgets();
        focused = null;
        init();
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() { return children; }
    public List<Renderable> renderables() { return renderables; }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T widget) {
        renderables.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.remove(r);
        children.remove(widget);
        if (focused == widget) focused = null;
    }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }
    protected void setInitialFocus() {}

    @Override public void setFocused(boolean focused) {}
    @Override public boolean isFocused() { return true; }
    public boolean isDragging() { return dragging; }
    public void setDragging(boolean dragging) { this.dragging = dragging; }

    public void tick() {}

    public void removed() {}

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    // --- input: the event forms call the older int/char forms, which do the routing, so
    // subclasses written against either generation receive every input

    @Override
    public boolean keyPressed(KeyEvent event) {
        return keyPressed(event.key(), event.scancode(), event.modifiers());
    }

    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        KeyEvent event = new KeyEvent(key, scancode, modifiers);
        if (focused != null && focused.keyPressed(event)) return true;
        // Tab always steps forward and wraps: with nothing focused, i is -1, so the first child is
        // picked, and with three children, index 2 goes to 0. Minecraft steps backward with shift
        // and skips children that cannot take focus.
        if (key == 258) { // tab: focus the next child
            if (!children.isEmpty()) {
                int i = focused == null ? -1 : children.indexOf(focused);
                setFocused(children.get((i + 1) % children.size()));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return charTyped((char) event.codepoint(), event.modifiers());
    }

    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(new CharacterEvent(c, modifiers));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        return focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children))
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) return true;
        return false;
    }

    @Override
    public boolean isMouseOver(double x, double y) { return true; }

    // --- drawing

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {}
}
