// Stand-in for the host's net.minecraft.world.entity.EquipmentSlot, not the real class.
package net.minecraft.world.entity;

/**
 * Constants only, in the real order; the real enum also carries a slot type, an index and a name.
 */
public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;
}
