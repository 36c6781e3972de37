// Stand-in for the host's net.minecraft.server.ServerScoreboard, not the real class.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/**
 * Score changes reach no client in this stub, unlike the game's class, which sends them to
 * players.
 */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) { this.server = server; }

    public MinecraftServer standinServer() { return server; }
}
