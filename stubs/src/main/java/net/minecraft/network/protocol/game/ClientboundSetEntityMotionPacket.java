// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket, not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<Object> {
    private final int id;
    private final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) { this(entity.m_19879_(), entity.m_20184_()); }

    /**
     * Stores motion as given, where the game clamps each axis to ±3.9.
     */
    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id;
        this.motion = motion;
    }

    public int m_133192_() { return id; }

    public Vec3 standinMotion() { return motion; }
}
