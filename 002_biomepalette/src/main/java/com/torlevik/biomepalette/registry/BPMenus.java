/*
 * Registers the tinting table menu type as soon as this class initialises; register() exists to
 * force that load.
 */
package com.torlevik.biomepalette.registry;

import com.torlevik.biomepalette.menu.TintingTableMenu;

import java.util.function.Supplier;

import net.minecraft.class_3917;
import net.minecraft.class_7701;
import net.minecraft.class_7924;

/** All of the mod's menu types. */
public final class BPMenus {

    public static final BPRegistry<class_3917<?>> MENUS =
        BPRegistry.create(class_7924.field_41207, "biomepalette");

    /**
     * The constructor reference is the factory this menu type invokes to build TintingTableMenu
     * instances.
     */
    public static final Supplier<class_3917<TintingTableMenu>> TINTING_TABLE = MENUS.register(
        "tinting_table", () -> new class_3917<>(TintingTableMenu::new, class_7701.field_40183));

    private BPMenus() {
    }

    public static void register() {
        MENUS.register();
    }
}
