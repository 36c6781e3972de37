/*
 * Harmful effect that deals 1 damage every 10 ticks of remaining duration, whatever the amplifier.
 */
package com.zaldevia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class ElectroshockMobEffect extends MobEffect {
    public ElectroshockMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x3D9BFF);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
    }

    /**
     * A remaining duration divisible by 10 triggers the damage tick: 30 triggers, 31 does not.
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration % 10 == 0;
    }
}
