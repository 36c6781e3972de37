// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundUseItemPacket, not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public class ServerboundUseItemPacket implements Packet<Object> {
    private final InteractionHand hand;
    private final int sequence;

    public ServerboundUseItemPacket(InteractionHand hand, int sequence) {
        this.hand = hand;
        this.sequence = sequence;
    }

    public InteractionHand m_134710_() { return hand; }

    public int m_238013_() { return sequence; }
}
