// Stand-in for NeoForge's AddClientReloadListenersEvent (not served here): collects client resource reload listeners by id (the host runs them).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    public static final Map<Identifier, PreparableReloadListener> LISTENERS = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) { LISTENERS.put(id, listener); }
}
