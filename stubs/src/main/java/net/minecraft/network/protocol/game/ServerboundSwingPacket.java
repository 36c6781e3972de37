// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundSwingPacket, not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public class ServerboundSwingPacket implements Packet<Object> {
    private final InteractionHand hand;

    public ServerboundSwingPacket(InteractionHand hand) { this.hand = hand; }

    public InteractionHand m_134674_() { return hand; }
}
