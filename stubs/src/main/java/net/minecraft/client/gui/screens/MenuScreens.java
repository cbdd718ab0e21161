// Stand-in for Minecraft's MenuScreens (not served here): the screen factory per menu type; create opens the matching screen for a menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        // A second registration for a type overwrites the first here, whereas Minecraft's register
        // throws on a duplicate.
        SCREENS.put(type, factory);
    }

    public static boolean has(MenuType<?> type) { return SCREENS.containsKey(type); }

    /** Opens the registered screen for a menu the server opened; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> boolean create(MenuType<?> type, Minecraft mc, M menu,
            Inventory inventory, Component title) {
        ScreenConstructor<M, ?> factory = (ScreenConstructor<M, ?>) SCREENS.get(type);
        if (factory == null) return false;
        mc.setScreen(factory.create(menu, inventory, title));
        return true;
    }

    @FunctionalInterface
    // U is bounded by Screen only, so callers' implicitly typed lambdas infer (an intersection bound does not).
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}
