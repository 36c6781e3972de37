// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket, not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<Object> {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) { this.slot = slot; }

    public int m_132963_() { return slot; }
}
