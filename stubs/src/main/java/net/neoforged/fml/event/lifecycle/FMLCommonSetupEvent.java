// Stand-in for FML's FMLCommonSetupEvent, written for this build: posted on each mod bus after registration and config loading.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
