// Stand-in for the host's net.minecraft.network.Connection, not the real class.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

// An in-process connection: packets sent through it are recorded, nothing goes over a wire.
public class Connection {
    private final PacketFlow receiving;
    public final List<Packet<?>> standinSent = Collections.synchronizedList(new ArrayList<>());
    private boolean connected = true;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public PacketFlow m_178313_() { return receiving; }

    public PacketFlow m_178314_() { return receiving.m_178539_(); }

    /**
     * Drops packets once disconnected; the host queues them.
     */
    public void m_129512_(Packet<?> packet) { if (connected) standinSent.add(packet); }

    public boolean m_129536_() { return connected; }

    public void standinDisconnect() { connected = false; }
}
