// Stand-in for NeoForge's RegisterClientExtensionsEvent (not served here): records client extensions per item.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        // Here a repeated item overwrites its entry and an empty list is accepted; NeoForge throws
        // in both cases.
        for (Item i : items) ITEMS.put(i, extensions);
    }

    public static IClientItemExtensions of(Item item) { return ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT); }
}
