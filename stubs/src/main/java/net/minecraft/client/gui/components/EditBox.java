// Stand-in for Minecraft's EditBox (not served here): a one-line text field that keeps and edits its value (typing, backspace, delete, cursor keys) and tells its responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    // the hint is the first Component field declared here (a caller finds it by reflection)
    private Component hint;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        this(font, x, y, width, height, message);
        if (previous != null) setValue(previous.getValue());
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) { value = value.substring(0, max); cursor = Math.min(cursor, max); changed(); }
    }
    public int getMaxLength() { return maxLength; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public boolean isBordered() { return bordered; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setTextColor(int colour) { this.textColor = colour; }
    /**
     * Ignored here, unlike Minecraft, which draws the text of a non-editable box in this colour.
     */
    public void setTextColorUneditable(int colour) {}
    public int getCursorPosition() { return cursor; }
    public void setCursorPosition(int pos) { cursor = Math.max(0, Math.min(value.length(), pos)); }
    public void moveCursorToEnd(boolean select) { cursor = value.length(); }
    public void moveCursorToStart(boolean select) { cursor = 0; }
    /**
     * Empty here, because no selection is kept, unlike Minecraft, where the highlight position
     * marks the other end of a selected range.
     */
    public void setHighlightPos(int pos) {}
    public boolean canConsumeInput() { return isVisible() && isFocused() && editable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (c >= ' ' && c != 127) clean.append(c);
        String next = value.substring(0, cursor) + clean + value.substring(cursor);
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursor += clean.length();
        changed();
    }

    public void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursor, cursor + count));
        int to = Math.min(value.length(), Math.max(cursor, cursor + count));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        changed();
    }

    @Override
    public String toString() { return super.toString() + " value \"" + value + "\"" + (isFocused() ? " (focused)" : ""); }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Modifier keys are ignored, so copy, paste, cut, select-all and word-wise moves and
        // deletes, which Minecraft handles, do nothing here.
        switch (event.key()) {
            case 259 -> deleteChars(-1);               // backspace
            case 261 -> deleteChars(1);                // delete
            case 263 -> setCursorPosition(cursor - 1); // left
            case 262 -> setCursorPosition(cursor + 1); // right
            case 268 -> cursor = 0;                    // home
            case 269 -> cursor = value.length();       // end
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
        int at = (int) ((event.x() - getX() - (bordered ? 4 : 0)) / Font.CHAR_WIDTH);
        setCursorPosition(at);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int tx = getX() + (bordered ? 4 : 0);
        int ty = getY() + (bordered ? (height - 8) / 2 : 0);
        if (bordered) graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        // Only the start of the value that fits is drawn and no cursor is shown, whereas Minecraft
        // scrolls the text to keep the cursor in view and draws the cursor.
        if (value.isEmpty() && hint != null && !isFocused())
            graphics.text(font, hint, tx, ty, 0xFF808080, true);
        else
            graphics.text(font, font.plainSubstrByWidth(value, width - (bordered ? 8 : 0)), tx, ty, textColor, true);
    }
}
