// Stand-in for Minecraft's Gui (not served here): the newer route to the open screen (gui.setScreen / gui.screen()), sharing Minecraft's one screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public void setScreen(Screen screen) { minecraft.setScreen(screen); }
    public Screen screen() { return minecraft.screen; }
}
