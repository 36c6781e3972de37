/*
 * Beneficial effect with only a category and colour, defining no tick behaviour of its own.
 */
package com.zaldevia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class InmunosupresionMobEffect extends MobEffect {
    public InmunosupresionMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x4BCF7A);
    }
}
