/*
 * A harmful MobEffect whose m_6742_ deals 1.0F through the target's m_6469_, while m_6584_ lets
 * that happen only when the duration is a multiple of 20.
 */
package com.zaldevia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class BleedMobEffect extends MobEffect {
    public BleedMobEffect() {
        super(MobEffectCategory.HARMFUL, 0xB4282E);
    }

    @Override
    public void m_6742_(LivingEntity target, int amplifier) {
        target.m_6469_(target.m_269291_().m_269425_(), 1.0F);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Example: durations 40 and 20 pass, 39 does not.
        return duration % 20 == 0;
    }
}
