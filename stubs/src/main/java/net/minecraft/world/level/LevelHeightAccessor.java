// Stand-in for the host's net.minecraft.world.level.LevelHeightAccessor, not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    default int m_141937_() { return -64; }
    /**
     * Fixed range for every dimension here; in Minecraft each dimension type sets its own.
     */
    default int m_141928_() { return 384; }
    default int m_151558_() { return m_141937_() + m_141928_(); }
    default boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }
}
