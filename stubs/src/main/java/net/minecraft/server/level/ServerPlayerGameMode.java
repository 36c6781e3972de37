// Stand-in for the host's net.minecraft.server.level.ServerPlayerGameMode, not the real class.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameType = GameType.SURVIVAL;
    private int gameTicks;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    public GameType m_9290_() { return gameType; }
    public boolean m_143473_(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        f_9245_.m_150110_().f_35936_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        f_9245_.m_150110_().f_35934_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        f_9245_.m_150110_().f_35937_ = type == GameType.CREATIVE;
        return true;
    }
    /**
     * Only counts ticks, while the real tick also advances any block breaking in progress.
     */
    public void m_9279_() { gameTicks++; }
}
