// Stand-in for the host's net.minecraft.world.item.enchantment.EnchantmentHelper, not the real class.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

/** No enchantments exist in the stand-in: every bonus is zero and the post effects do nothing. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static float m_44833_(ItemStack stack, MobType type) { return 0.0F; }
    public static int m_44894_(LivingEntity entity) { return 0; }
    public static int m_44914_(LivingEntity entity) { return 0; }
    public static float m_44821_(LivingEntity entity) { return 0.0F; }
    public static void m_44823_(LivingEntity target, Entity attacker) {
    }
    public static void m_44896_(LivingEntity attacker, Entity target) {
    }
}
