/*
 * Declares a harmful MobEffect with its own fixed colour and no overridden behaviour.
 */
package com.zaldevia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class CryolockMobEffect extends MobEffect {
    public CryolockMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x9FDBFF);
    }
}
