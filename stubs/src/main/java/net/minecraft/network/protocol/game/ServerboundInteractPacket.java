// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundInteractPacket, not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * Carries no sneaking flag, unlike the game's packet, which also records whether the secondary
 * action key was held.
 */
public class ServerboundInteractPacket implements Packet<Object> {
    private final int entityId;
    private final boolean attack;
    private final InteractionHand hand;
    private final Vec3 location;

    private ServerboundInteractPacket(int entityId, boolean attack, InteractionHand hand, Vec3 location) {
        this.entityId = entityId;
        this.attack = attack;
        this.hand = hand;
        this.location = location;
    }

    public static ServerboundInteractPacket standinAttack(int entityId) { return new ServerboundInteractPacket(entityId, true, null, null); }

    public static ServerboundInteractPacket standinInteract(int entityId, InteractionHand hand, Vec3 location) { return new ServerboundInteractPacket(entityId, false, hand, location); }

    public int standinEntityId() { return entityId; }

    public void m_179617_(Handler handler) {
        if (attack) handler.m_141994_();
        else if (location != null) handler.m_142143_(hand, location);
        else handler.m_142299_(hand);
    }

    public interface Handler {
        void m_142299_(InteractionHand hand);

        void m_142143_(InteractionHand hand, Vec3 location);

        void m_141994_();
    }
}
