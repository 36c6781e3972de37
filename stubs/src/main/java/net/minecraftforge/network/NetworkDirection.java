// Stand-in for the host's net.minecraftforge.network.NetworkDirection, not the real class.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
    /**
     * Only the two play directions, with none of Forge's login directions.
     */
    PLAY_TO_SERVER(LogicalSide.CLIENT), PLAY_TO_CLIENT(LogicalSide.SERVER);

    private final LogicalSide origin;

    NetworkDirection(LogicalSide origin) { this.origin = origin; }

    public LogicalSide getReceptionSide() { return origin == LogicalSide.CLIENT ? LogicalSide.SERVER : LogicalSide.CLIENT; }
}
