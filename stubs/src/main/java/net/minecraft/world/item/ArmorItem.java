// Stand-in for the host's net.minecraft.world.item.ArmorItem, not the real class.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Item.Properties properties) { super(properties); }
}
