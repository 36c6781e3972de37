// Stand-in for the host's net.minecraft.world.entity.player.Inventory, not the real class.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final ItemStack[] f_35974_ = filled(36);
    public final ItemStack[] f_35975_ = filled(4);
    public final ItemStack[] f_35976_ = filled(1);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) { this.f_35978_ = player; }

    private static ItemStack[] filled(int n) { ItemStack[] a = new ItemStack[n]; Arrays.fill(a, ItemStack.f_41583_); return a; }

    private ItemStack[] arrayFor(int slot) { return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_; }
    private int indexFor(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    public int m_6643_() { return 41; }
    public boolean m_7983_() {
        for (int i = 0; i < 41; i++) if (!m_8020_(i).m_41619_()) return false;
        return true;
    }
    public ItemStack m_8020_(int slot) { return slot < 0 || slot >= 41 ? ItemStack.f_41583_ : arrayFor(slot)[indexFor(slot)]; }
    public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < 41) arrayFor(slot)[indexFor(slot)] = stack; }
    public ItemStack m_7407_(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(count);
        if (stack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }
    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }
    public void m_6596_() { }
    /**
     * Only the owner passes here; the game accepts any player within eight blocks.
     */
    public boolean m_6542_(Player player) { return player == f_35978_ && !player.m_213877_(); }
    public void m_6211_() { for (int i = 0; i < 41; i++) m_6836_(i, ItemStack.f_41583_); }

    public Component m_7755_() { return Component.m_237115_("container.inventory"); }
    public Component m_5446_() { return m_7755_(); }

    /**
     * Not limited to the hotbar as in the game: 9 to 35 return that slot, other indices throw.
     */
    public ItemStack m_36056_() { return f_35974_[f_35977_]; }

    /**
     * Lacks the game's creative-mode success and its held-slot and offhand-first stacking.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack there = f_35974_[i];
            if (!there.m_41619_() && ItemStack.m_150942_(there, stack) && there.m_41613_() < there.m_41741_()) {
                int move = Math.min(stack.m_41613_(), there.m_41741_() - there.m_41613_());
                there.m_41769_(move);
                stack.m_41774_(move);
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (f_35974_[i].m_41619_()) {
                f_35974_[i] = stack.m_41777_();
                stack.m_41764_(0);
            }
        }
        return stack.m_41619_();
    }
}
