// Stand-in for FML's IModBusEvent marker, written for this build: events of this kind go on a mod's own bus, not the game bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
