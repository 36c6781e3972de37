// Stand-in for the host's net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent, not the real class.
package net.minecraftforge.fml.event.lifecycle;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
}
