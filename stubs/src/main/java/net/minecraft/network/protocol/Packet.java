// Stand-in for the host's net.minecraft.network.protocol.Packet, not the real class.
package net.minecraft.network.protocol;

/**
 * This interface is empty here. The real one declares writing to a buffer and handling.
 */
public interface Packet<T> {
}
