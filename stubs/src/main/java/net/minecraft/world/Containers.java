// Stand-in for the host's net.minecraft.world.Containers, not the real class.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void m_19002_(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), container.m_8020_(i));
        }
    }

    /**
     * Drops one motionless item holding the whole stack; the host splits the stack into randomly
     * placed, moving piles.
     */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.m_41619_()) return;
        ItemStack drop = stack.m_41620_(stack.m_41613_());
        ItemEntity e = new ItemEntity(level, x + 0.5D, y + 0.5D, z + 0.5D, drop);
        level.m_7967_(e);
    }
}
