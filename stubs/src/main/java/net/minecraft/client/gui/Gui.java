// Stand-in for Minecraft's Gui (not served here): the newer route to the open screen (gui.setScreen / gui.screen()), sharing Minecraft's one screen, and the HUD's hidden flag (the options' hideGui).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;

    public final Hud hud = new Hud();

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public void setScreen(Screen screen) { minecraft.setScreen(screen); }
    public Screen screen() { return minecraft.screen; }

    public class Hud {
        public boolean isHidden() { return minecraft.options.hideGui; }
    }
}
