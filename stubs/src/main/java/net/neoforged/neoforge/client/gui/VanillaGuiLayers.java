// Stand-in for NeoForge's VanillaGuiLayers (not served here): the ids of the vanilla HUD layers, in draw order.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class VanillaGuiLayers {
    public static final Identifier CAMERA_OVERLAYS = Identifier.withDefaultNamespace("camera_overlays");
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");
    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");
    public static final Identifier PLAYER_HEALTH = Identifier.withDefaultNamespace("player_health");
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");
    /**
     * Only five ids; NeoForge also names armour, food, experience and other vanilla layers.
     */
    public static final List<Identifier> ALL = List.of(CAMERA_OVERLAYS, CROSSHAIR, HOTBAR, PLAYER_HEALTH, CHAT);

    private VanillaGuiLayers() {}
}
