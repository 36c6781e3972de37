// Stand-in for the host's net.minecraft.world.level.LevelAccessor, not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

public interface LevelAccessor extends BlockAndTintGetter {
    LevelTickAccess<Block> m_183326_();
    LevelTickAccess<Fluid> m_183324_();
    long m_46467_();
    long standinNextSubTickOrder();

    default void m_186464_(BlockPos pos, Block block, int delay, TickPriority priority) {
        m_183326_().schedule(new ScheduledTick<>(block, pos, m_46467_() + delay, priority, standinNextSubTickOrder()));
    }
    default void m_186460_(BlockPos pos, Block block, int delay) { m_186464_(pos, block, delay, TickPriority.NORMAL); }
    default void m_186473_(BlockPos pos, Fluid fluid, int delay, TickPriority priority) {
        m_183324_().schedule(new ScheduledTick<>(fluid, pos, m_46467_() + delay, priority, standinNextSubTickOrder()));
    }
    default void m_186469_(BlockPos pos, Fluid fluid, int delay) { m_186473_(pos, fluid, delay, TickPriority.NORMAL); }
}
