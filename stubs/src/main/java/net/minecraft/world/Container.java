// Stand-in for the host's net.minecraft.world.Container, not the real class.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container extends Clearable {
    int m_6643_();
    boolean m_7983_();
    ItemStack m_8020_(int slot);
    ItemStack m_7407_(int slot, int amount);
    ItemStack m_8016_(int slot);
    void m_6836_(int slot, ItemStack stack);
    void m_6596_();
    boolean m_6542_(Player player);

    default int m_6893_() { return 64; }
    default void m_5856_(Player player) {
    }
    default void m_5785_(Player player) {
    }
    default boolean m_7013_(int slot, ItemStack stack) { return true; }
    default int m_18947_(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) if (m_8020_(i).m_150930_(item)) n += m_8020_(i).m_41613_();
        return n;
    }

    static boolean m_272074_(BlockEntity be, Player player) { return m_271806_(be, player, 8); }
    static boolean m_271806_(BlockEntity be, Player player, int distance) {
        var level = be.m_58904_();
        var pos = be.m_58899_();
        if (level == null || level.m_7702_(pos) != be) return false;
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= (double) (distance * distance);
    }
}
