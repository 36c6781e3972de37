// Stand-in for the host's net.minecraftforge.fml.event.IModBusEvent, not the real class.
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
