/*
 * Declares a harmful MobEffect with its own fixed colour and no overridden behaviour.
 */
package com.zaldevia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class CyberpsychosisMobEffect extends MobEffect {
    public CyberpsychosisMobEffect() {
        super(MobEffectCategory.HARMFUL, 0xB30F16);
    }
}
