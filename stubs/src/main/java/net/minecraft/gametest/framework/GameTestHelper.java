// Stand-in for the host's net.minecraft.gametest.framework.GameTestHelper, not the real class.
package net.minecraft.gametest.framework;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    @Nullable private final ServerLevel level;
    private boolean succeeded;

    public GameTestHelper(@Nullable ServerLevel level) { this.level = level; }

    @Nullable public ServerLevel m_177100_() { return level; }
    /**
     * Only sets a flag; the real method marks the running test as passed.
     */
    public void m_177412_() { succeeded = true; }
    public void m_177284_(String message) { throw new GameTestAssertException(message); }
    public boolean standinSucceeded() { return succeeded; }
}
