// Stand-in for Minecraft's WidgetTooltipHolder (not served here): holds a widget's tooltip and records it when hovered.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

public class WidgetTooltipHolder {
    private Tooltip tooltip;

    public void set(Tooltip tooltip) { this.tooltip = tooltip; }
    public Tooltip get() { return tooltip; }

    public void refreshTooltipForNextRenderPass(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            boolean hovered, boolean focused, ScreenRectangle area) {
        if (tooltip != null && (hovered || focused))
            graphics.setTooltipForNextFrame(null, tooltip.message(), mouseX, mouseY);
    }
}
