// Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl, not the real class.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// The player's side of an in-process connection: packets sent are recorded on the Connection.
public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    public void m_9829_(Packet<?> packet) { f_9742_.m_129512_(packet); }

    /**
     * Empty, while the real one stores the sequence to acknowledge.
     */
    public void m_215201_(int sequence) {}

    public ServerPlayer m_142253_() { return f_9743_; }

    public Connection m_6198_() { return f_9742_; }
}
