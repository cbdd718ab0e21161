// Stand-in for NeoForge's RegisterTicketControllersEvent, written for this build: posted on each mod bus; mods hand in their chunk ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, TicketController> controllers;

    public RegisterTicketControllersEvent(Map<Identifier, TicketController> controllers) {
        this.controllers = controllers;
    }

    public void register(TicketController controller) {
        if (controllers.putIfAbsent(controller.id(), controller) != null) {
            throw new IllegalArgumentException("Attempted to register two controllers with the same ID " + controller.id());
        }
    }

    public Map<Identifier, TicketController> controllers() {
        return new LinkedHashMap<>(controllers);
    }
}
