// Stand-in for the host's net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent, not the real class.
package net.minecraftforge.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
