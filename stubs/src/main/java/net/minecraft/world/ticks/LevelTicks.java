// Stand-in for the host's net.minecraft.world.ticks.LevelTicks, not the real class.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

/** Scheduled ticks of one level, run in trigger-tick, priority, order sequence. */
public class LevelTicks<T> implements LevelTickAccess<T> {
    private final List<ScheduledTick<T>> pending = new ArrayList<>();
    private final List<ScheduledTick<T>> running = new ArrayList<>();

    @Override public synchronized void m_183393_(ScheduledTick<T> tick) {
        if (!m_183582_(tick.f_193377_(), tick.f_193376_())) pending.add(tick);
    }
    @Override public synchronized boolean m_183582_(BlockPos pos, T type) {
        for (ScheduledTick<T> t : pending) if (t.f_193377_().equals(pos) && t.f_193376_() == type) return true;
        return false;
    }
    @Override public synchronized boolean m_183588_(BlockPos pos, T type) {
        for (ScheduledTick<T> t : running) if (t.f_193377_().equals(pos) && t.f_193376_() == type) return true;
        return false;
    }
    @Override public synchronized int m_183574_() { return pending.size(); }

    /**
     * Every pending tick is eligible; the game's LevelTicks also skips positions whose chunk its
     * tick check rejects.
     */
    public void m_193234_(long gameTime, int max, BiConsumer<BlockPos, T> runner) {
        synchronized (this) {
            running.clear();
            pending.sort(Comparator.<ScheduledTick<T>>comparingLong(ScheduledTick::f_193378_).thenComparing(ScheduledTick::f_193379_).thenComparingLong(ScheduledTick::f_193380_));
            while (!pending.isEmpty() && running.size() < max && pending.get(0).f_193378_() <= gameTime) running.add(pending.remove(0));
        }
        for (ScheduledTick<T> t : running) runner.accept(t.f_193377_(), t.f_193376_());
        synchronized (this) { running.clear(); }
    }
}
