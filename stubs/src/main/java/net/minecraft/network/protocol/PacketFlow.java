// Stand-in for the host's net.minecraft.network.protocol.PacketFlow, not the real class.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public PacketFlow m_178539_() { return this == CLIENTBOUND ? SERVERBOUND : CLIENTBOUND; }
}
