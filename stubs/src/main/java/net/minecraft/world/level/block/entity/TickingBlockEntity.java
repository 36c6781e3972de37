// Stand-in for the host's net.minecraft.world.level.block.entity.TickingBlockEntity, not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    void m_142224_();
    boolean m_142220_();
    BlockPos m_142689_();
    String m_142280_();
}
