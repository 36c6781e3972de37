// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket, not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * This class is empty here. The real packet carries a container id and a button id.
 */
public class ServerboundContainerButtonClickPacket implements Packet<Object> {
}
