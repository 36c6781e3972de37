// Stand-in for the host's net.minecraft.world.ticks.LevelTickAccess, not the real class.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> {
    void m_183393_(ScheduledTick<T> tick);
    boolean m_183582_(BlockPos pos, T type);
    boolean m_183588_(BlockPos pos, T type);
    int m_183574_();

    default void schedule(ScheduledTick<T> tick) { m_183393_(tick); }
}
