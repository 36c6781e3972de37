/*
 * Captures an attacker's offensive values at one moment into final fields. Instances come only
 * from the four factories for player, generic mob, warden sonic boom and guardian beam, and each
 * factory derives its own fixed set of values. The stored values are then read back through plain
 * getters. resolveWeaponBonus is the one derived query and works from the stored weapon stack
 * against a given mob type.
 */
package com.zaldevia.sandevistan;

import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.ToolActions;

public final class TemporalAttackOffenseSnapshot {
    /**
     * For player and mob this holds the result of m_41777_ on the attacker's held stack. For
     * warden and guardian it is ItemStack.f_41583_.
     */
    private final ItemStack weaponSnapshot;
    private final float attackDamage;
    private final float attackStrengthScale;
    private final float attackKnockback;
    private final int enchantKnockbackBonus;
    private final int fireAspect;
    private final boolean sprintKnockback;
    private final boolean criticalEligible;
    private final boolean sweepingEligible;
    private final float sweepingDamageRatio;
    private final float attackerYaw;
    /**
     * Only the guardian factory sets fixedMagicDamage, and only the warden factory sets the fixed
     * knockback pair. Player and mob snapshots leave all three at zero.
     */
    private final float fixedMagicDamage;
    private final double fixedHorizontalKnockback;
    private final double fixedVerticalKnockback;

    /**
     * Private, so every instance goes through one of the factory methods below.
     */
    private TemporalAttackOffenseSnapshot(ItemStack weaponSnapshot, float attackDamage, float attackStrengthScale,
            float attackKnockback, int enchantKnockbackBonus, int fireAspect, boolean sprintKnockback,
            boolean criticalEligible, boolean sweepingEligible, float sweepingDamageRatio, float attackerYaw,
            float fixedMagicDamage, double fixedHorizontalKnockback, double fixedVerticalKnockback) {
        this.weaponSnapshot = weaponSnapshot;
        this.attackDamage = attackDamage;
        this.attackStrengthScale = attackStrengthScale;
        this.attackKnockback = attackKnockback;
        this.enchantKnockbackBonus = enchantKnockbackBonus;
        this.fireAspect = fireAspect;
        this.sprintKnockback = sprintKnockback;
        this.criticalEligible = criticalEligible;
        this.sweepingEligible = sweepingEligible;
        this.sweepingDamageRatio = sweepingDamageRatio;
        this.attackerYaw = attackerYaw;
        this.fixedMagicDamage = fixedMagicDamage;
        this.fixedHorizontalKnockback = fixedHorizontalKnockback;
        this.fixedVerticalKnockback = fixedVerticalKnockback;
    }

    public static TemporalAttackOffenseSnapshot forPlayer(Player player) {
        float attackStrengthScale = player.m_36403_(0.5F);
        // The threshold is strict. For example, 0.95 counts as fully charged, but exactly 0.9 does
        // not.
        boolean fullyCharged = attackStrengthScale > 0.9F;
        ItemStack weaponSnapshot = player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        // The final !player.m_20142_() check, paired with sprintKnockback requiring m_20142_(),
        // means criticalEligible and sprintKnockback are never both true.
        boolean criticalEligible = fullyCharged
                && player.f_19789_ > 0.0F
                && !player.m_20096_()
                && !player.m_6147_()
                && !player.m_20069_()
                && !player.m_20159_()
                && !player.m_21023_(MobEffects.f_19610_)
                && !player.m_20142_();
        boolean sprintKnockback = player.m_20142_() && fullyCharged;
        // Sweeping excludes both crit and sprint knockback, and it requires m_20096_() to be true
        // while crit requires it to be false. So at most one of the three flags is set. It also
        // requires the copied weapon to support ToolActions.SWORD_SWEEP.
        boolean sweepingEligible = fullyCharged
                && !criticalEligible
                && !sprintKnockback
                && player.m_20096_()
                && player.f_19787_ - player.f_19867_ < player.m_6113_()
                && weaponSnapshot.canPerformAction(ToolActions.SWORD_SWEEP);
        return new TemporalAttackOffenseSnapshot(weaponSnapshot, (float) player.m_21133_(Attributes.f_22281_),
                attackStrengthScale, (float) player.m_21133_(Attributes.f_22282_),
                EnchantmentHelper.m_44894_(player), EnchantmentHelper.m_44914_(player), sprintKnockback,
                criticalEligible, sweepingEligible, EnchantmentHelper.m_44821_(player),
                player.m_146908_(), 0.0F, 0.0D, 0.0D);
    }

    public static TemporalAttackOffenseSnapshot forMob(LivingEntity mob) {
        // Mob snapshots use a fixed strength scale of 1.0, and the crit, sprint and sweep flags
        // are always false with a zero sweep ratio.
        return new TemporalAttackOffenseSnapshot(mob.m_21205_().m_41777_(), (float) mob.m_21133_(Attributes.f_22281_),
                1.0F, (float) mob.m_21133_(Attributes.f_22282_), EnchantmentHelper.m_44894_(mob),
                EnchantmentHelper.m_44914_(mob), false, false, false, 0.0F, mob.m_146908_(), 0.0F, 0.0D, 0.0D);
    }

    public static TemporalAttackOffenseSnapshot forWardenSonicBoom(Warden warden) {
        // The warden uses a flat 10.0 damage rather than its attributes, with zero attack and
        // enchantment knockback and fixed knockback of 2.5 horizontal and 0.5 vertical.
        return new TemporalAttackOffenseSnapshot(ItemStack.f_41583_, 10.0F, 1.0F, 0.0F, 0, 0, false, false, false,
                0.0F, warden.m_146908_(), 0.0F, 2.5D, 0.5D);
    }

    public static TemporalAttackOffenseSnapshot forGuardianBeam(Guardian guardian) {
        // Magic damage starts at 1 and adds 2 on HARD difficulty and 2 more for an ElderGuardian.
        // For example, an elder on HARD gets 5, while a normal guardian on other difficulties gets
        // 1.
        float magicDamage = 1.0F;
        if (guardian.m_9236_().m_46791_() == Difficulty.HARD) {
            magicDamage += 2.0F;
        }
        if (guardian instanceof ElderGuardian) {
            magicDamage += 2.0F;
        }
        // Attribute attack damage is still recorded separately from the fixed magic damage.
        return new TemporalAttackOffenseSnapshot(ItemStack.f_41583_, (float) guardian.m_21133_(Attributes.f_22281_),
                1.0F, 0.0F, 0, 0, false, false, false, 0.0F, guardian.m_146908_(), magicDamage, 0.0D, 0.0D);
    }

    public ItemStack weaponSnapshot() {
        return weaponSnapshot;
    }

    public float attackDamage() {
        return attackDamage;
    }

    public float attackStrengthScale() {
        return attackStrengthScale;
    }

    public float attackKnockback() {
        return attackKnockback;
    }

    public int enchantKnockbackBonus() {
        return enchantKnockbackBonus;
    }

    public int fireAspect() {
        return fireAspect;
    }

    public boolean sprintKnockback() {
        return sprintKnockback;
    }

    public boolean criticalEligible() {
        return criticalEligible;
    }

    public boolean sweepingEligible() {
        return sweepingEligible;
    }

    public float sweepingDamageRatio() {
        return sweepingDamageRatio;
    }

    public float attackerYaw() {
        return attackerYaw;
    }

    public float fixedMagicDamage() {
        return fixedMagicDamage;
    }

    public double fixedHorizontalKnockback() {
        return fixedHorizontalKnockback;
    }

    public double fixedVerticalKnockback() {
        return fixedVerticalKnockback;
    }

    public float resolveWeaponBonus(MobType mobType) {
        // Returns 0 straight away when weaponSnapshot.m_41619_() holds, without consulting
        // EnchantmentHelper.
        if (weaponSnapshot.m_41619_()) {
            return 0.0F;
        }
        return EnchantmentHelper.m_44833_(weaponSnapshot, mobType);
    }
}
