/*
 * Registers the tinting table menu type. On the client, the menu is built from the window id and
 * the player inventory alone; the extra data buffer the extension passes in is never read, so
 * nothing the opener writes into it reaches the menu.
 */
package com.torlevik.biomepalette.registry;

import com.torlevik.biomepalette.menu.TintingTableMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BPMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "biomepalette");

    public static final DeferredHolder<MenuType<?>, MenuType<TintingTableMenu>> TINTING_TABLE =
            MENUS.register("tinting_table",
                    () -> IMenuTypeExtension.create((windowId, inv, buf) ->
                            new TintingTableMenu(windowId, inv)));

    private BPMenus() {}

    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
