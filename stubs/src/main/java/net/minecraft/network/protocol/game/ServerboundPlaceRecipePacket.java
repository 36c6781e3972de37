// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket, not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * This class is empty here. The real packet carries a container id, a recipe and a shift flag.
 */
public class ServerboundPlaceRecipePacket implements Packet<Object> {
}
