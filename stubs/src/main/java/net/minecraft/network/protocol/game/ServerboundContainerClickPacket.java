// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundContainerClickPacket, not the real class.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

public class ServerboundContainerClickPacket implements Packet<Object> {
    private final int containerId, stateId, slotNum, buttonNum;
    private final ClickType clickType;
    private final ItemStack carriedItem;
    private final Int2ObjectMap<ItemStack> changedSlots;

    public ServerboundContainerClickPacket(int containerId, int stateId, int slotNum, int buttonNum, ClickType clickType, ItemStack carriedItem, Int2ObjectMap<ItemStack> changedSlots) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slotNum = slotNum;
        this.buttonNum = buttonNum;
        this.clickType = clickType;
        this.carriedItem = carriedItem;
        // The map is stored as passed. The real packet wraps it as unmodifiable.
        this.changedSlots = changedSlots;
    }

    public int m_133958_() { return containerId; }

    public int m_182731_() { return stateId; }

    public int m_133962_() { return slotNum; }

    public int m_133963_() { return buttonNum; }

    public ClickType m_133966_() { return clickType; }

    public ItemStack m_133964_() { return carriedItem; }

    public Int2ObjectMap<ItemStack> m_179582_() { return changedSlots; }
}
