// Stand-in for Minecraft's MenuType (not served here): a registered kind of menu with its factory.
package net.minecraft.world.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    /**
     * The feature flags are ignored here; Minecraft's MenuType keeps them for its enabled check.
     */
    public MenuType(MenuSupplier<T> constructor, Object featureFlags) {
        this(constructor);
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    @Override
    public String toString() {
        var key = BuiltInRegistries.MENU.getKey(this);
        return key == null ? "MenuType[?]" : key.toString();
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
