// Stand-in for NeoForge's RegisterGuiLayersEvent (not served here): collects HUD layers in draw order (kept in GuiLayerManager).
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.GuiLayerManager;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final GuiLayerManager layers;

    public RegisterGuiLayersEvent(GuiLayerManager layers) { this.layers = layers; }

    /** Registers into the client's own layer list (Minecraft.getGuiLayerManager()). */
    public RegisterGuiLayersEvent() { this(net.minecraft.client.Minecraft.getInstance().getGuiLayerManager()); }

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) { layers.add(other, id, layer, true); }
    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) { layers.add(other, id, layer, false); }
    public void registerAboveAll(Identifier id, GuiLayer layer) { layers.add(null, id, layer, true); }
    public void registerBelowAll(Identifier id, GuiLayer layer) { layers.add(null, id, layer, false); }
}
