// Stand-in for the host's net.minecraft.world.inventory.AbstractContainerMenu, not the real class.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Slots over containers, the player's carried stack, and the clicks of the game: pick up / place
 * / swap (left and right), quick move, number-key swap, throw, clone, pick-all. Changes are
 * reported to a synchronizer when one is set.
 */
public abstract class AbstractContainerMenu {
    public static final int f_150389_ = -999;

    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final NonNullList<ItemStack> lastSlots = NonNullList.m_122779_();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    @Nullable private final MenuType<?> menuType;
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack lastCarried = ItemStack.f_41583_;
    @Nullable private ContainerSynchronizer synchronizer;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }
    protected DataSlot m_38895_(DataSlot data) {
        dataSlots.add(data);
        lastData.add(0);
        return data;
    }
    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) {
            final int idx = i;
            m_38895_(new DataSlot() {
                @Override public int m_6501_() { return data.m_6413_(idx); }
                @Override public void m_6422_(int v) { data.m_8050_(idx, v); }
            });
        }
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); }
    public NonNullList<ItemStack> m_38927_() {
        NonNullList<ItemStack> out = NonNullList.m_122779_();
        for (Slot s : f_38839_) out.add(s.m_7993_());
        return out;
    }
    public ItemStack m_142621_() { return carried; }
    public void m_142503_(ItemStack stack) { carried = stack; }
    public int m_182424_() { return stateId; }
    public int m_182425_() { stateId = stateId + 1 & 32767; return stateId; }
    public void m_150416_(ContainerSynchronizer s) {
        this.synchronizer = s;
        m_182423_();
    }
    public void m_182410_(int slot, ItemStack stack) { m_38853_(slot).m_5852_(stack); }
    /**
     * Ids outside the list are ignored here, where the game's menu fails on them.
     */
    public void m_7511_(int id, int value) { if (id >= 0 && id < dataSlots.size()) dataSlots.get(id).m_6422_(value); }
    /** The values of the data slots, as the container data packets carry them. */
    public int[] standinData() { return dataSlots.stream().mapToInt(DataSlot::m_6501_).toArray(); }

    public abstract boolean m_6875_(Player player);
    public abstract ItemStack m_7648_(Player player, int index);

    public boolean m_6366_(Player player, int id) { return false; }
    public boolean m_5882_(ItemStack stack, Slot slot) { return true; }
    public boolean m_5622_(Slot slot) { return true; }
    public void m_6199_(Container container) { m_38946_(); }

    public void m_182423_() {
        for (int i = 0; i < f_38839_.size(); i++) lastSlots.set(i, f_38839_.get(i).m_7993_().m_41777_());
        lastCarried = carried.m_41777_();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) { data[i] = dataSlots.get(i).m_6501_(); lastData.set(i, data[i]); }
        if (synchronizer != null) synchronizer.m_142589_(this, m_38927_(), carried.m_41777_(), data);
    }

    /**
     * Only the synchronizer hears of changes; the game's menu also tells its container listeners
     * of each changed slot and data value.
     */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), now)) {
                ItemStack copy = now.m_41777_();
                lastSlots.set(i, copy);
                if (synchronizer != null) synchronizer.m_142074_(this, i, copy.m_41777_());
            }
        }
        if (!ItemStack.m_41728_(lastCarried, carried)) {
            lastCarried = carried.m_41777_();
            if (synchronizer != null) synchronizer.m_142529_(this, lastCarried.m_41777_());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int v = dataSlots.get(i).m_6501_();
            if (lastData.get(i) != v) {
                lastData.set(i, v);
                if (synchronizer != null) synchronizer.m_142145_(this, i, v);
            }
        }
    }

    /** The player closed the menu: the carried stack goes back to the inventory, or is dropped. */
    public void m_6877_(Player player) {
        // Runs on either side here; the game's menu only hands the carried stack back for a
        // server-side player.
        if (!carried.m_41619_()) {
            if (player.m_6084_() && !player.m_213877_()) {
                Inventory inv = player.m_150109_();
                if (!inv.m_36054_(carried)) player.m_36176_(carried, false);
            } else {
                player.m_36176_(carried, false);
            }
            carried = ItemStack.f_41583_;
        }
    }

    protected void m_150411_(Player player, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack s = container.m_8016_(i);
            if (!s.m_41619_() && !player.m_150109_().m_36054_(s)) player.m_36176_(s, false);
        }
    }

    /**
     * Exceptions escape as they are; the game's menu wraps a failure in a crash report naming the
     * menu and click.
     */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        doClick(slotId, button, type, player);
    }

    private void doClick(int slotId, int button, ClickType type, Player player) {
        Inventory inv = player.m_150109_();
        // Drag-spreading is ignored entirely, whereas the game's menu collects the dragged slots
        // and splits the carried stack across them.
        if (type == ClickType.QUICK_CRAFT) return;
        if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == f_150389_) {
                if (!carried.m_41619_()) {
                    if (button == 0) { player.m_36176_(carried, true); carried = ItemStack.f_41583_; }
                    else player.m_36176_(carried.m_41620_(1), true);
                }
                return;
            }
            if (slotId < 0) return;
            if (type == ClickType.QUICK_MOVE) {
                Slot slot = f_38839_.get(slotId);
                if (!slot.m_8010_(player)) return;
                ItemStack moved = m_7648_(player, slotId);
                while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) moved = m_7648_(player, slotId);
                return;
            }
            Slot slot = f_38839_.get(slotId);
            ItemStack here = slot.m_7993_();
            if (here.m_41619_()) {
                if (!carried.m_41619_()) {
                    int n = button == 0 ? carried.m_41613_() : 1;
                    carried = slot.m_150656_(carried, n);
                }
            } else if (slot.m_8010_(player)) {
                if (carried.m_41619_()) {
                    int n = button == 0 ? here.m_41613_() : (here.m_41613_() + 1) / 2;
                    carried = slot.m_150647_(n, Integer.MAX_VALUE, player);
                } else if (slot.m_5857_(carried)) {
                    if (ItemStack.m_150942_(here, carried)) {
                        int n = button == 0 ? carried.m_41613_() : 1;
                        carried = slot.m_150656_(carried, n);
                    } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                        ItemStack old = here;
                        slot.m_5852_(carried);
                        carried = old;
                        slot.m_142406_(player, old);
                    }
                } else if (ItemStack.m_150942_(here, carried)) {
                    ItemStack taken = slot.m_150647_(here.m_41613_(), carried.m_41741_() - carried.m_41613_(), player);
                    carried.m_41769_(taken.m_41613_());
                }
            }
            slot.m_6654_();
        } else if (type == ClickType.SWAP && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            int invSlot = button == 40 ? 40 : button;
            ItemStack fromInv = inv.m_8020_(invSlot);
            ItemStack here = slot.m_7993_();
            if (fromInv.m_41619_() && here.m_41619_()) return;
            if (fromInv.m_41619_()) {
                if (slot.m_8010_(player)) {
                    inv.m_6836_(invSlot, here);
                    slot.m_5852_(ItemStack.f_41583_);
                    slot.m_142406_(player, here);
                }
            } else if (here.m_41619_()) {
                if (slot.m_5857_(fromInv)) {
                    int max = slot.m_5866_(fromInv);
                    if (fromInv.m_41613_() > max) slot.m_5852_(fromInv.m_41620_(max));
                    else { inv.m_6836_(invSlot, ItemStack.f_41583_); slot.m_5852_(fromInv); }
                }
            } else if (slot.m_8010_(player) && slot.m_5857_(fromInv)) {
                int max = slot.m_5866_(fromInv);
                if (fromInv.m_41613_() > max) {
                    slot.m_5852_(fromInv.m_41620_(max));
                    slot.m_142406_(player, here);
                    if (!inv.m_36054_(here)) player.m_36176_(here, true);
                } else {
                    inv.m_6836_(invSlot, here);
                    slot.m_5852_(fromInv);
                    slot.m_142406_(player, here);
                }
            }
        } else if (type == ClickType.CLONE && player.m_150110_().f_35937_ && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            if (slot.m_6657_()) carried = slot.m_7993_().m_255036_(slot.m_7993_().m_41741_());
        } else if (type == ClickType.THROW && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            int n = button == 0 ? 1 : slot.m_7993_().m_41613_();
            ItemStack thrown = slot.m_150647_(n, Integer.MAX_VALUE, player);
            if (!thrown.m_41619_()) player.m_36176_(thrown, true);
        } else if (type == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clicked = f_38839_.get(slotId);
            if (!carried.m_41619_() && (!clicked.m_6657_() || !clicked.m_8010_(player))) {
                int start = button == 0 ? 0 : f_38839_.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < f_38839_.size() && carried.m_41613_() < carried.m_41741_(); i += step) {
                        Slot s = f_38839_.get(i);
                        if (s.m_6657_() && ItemStack.m_150942_(s.m_7993_(), carried) && s.m_8010_(player) && m_5882_(carried, s)) {
                            ItemStack st = s.m_7993_();
                            if (pass != 0 || st.m_41613_() != st.m_41741_()) {
                                ItemStack taken = s.m_150647_(st.m_41613_(), carried.m_41741_() - carried.m_41613_(), player);
                                carried.m_41769_(taken.m_41613_());
                            }
                        }
                    }
                }
            }
        }
    }

    /** Moves as much of the stack as fits into slots [start, end): first merging, then empty slots. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            int i = reverse ? end - 1 : start;
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int total = here.m_41613_() + stack.m_41613_();
                    int max = slot.m_5866_(here);
                    if (total <= max) {
                        stack.m_41764_(0);
                        here.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (here.m_41613_() < max) {
                        stack.m_41774_(max - here.m_41613_());
                        here.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
