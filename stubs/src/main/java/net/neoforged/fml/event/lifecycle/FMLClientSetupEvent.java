// Stand-in for FML's FMLClientSetupEvent, written for this build: posted on each mod bus after common setup (the host is a client).
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
