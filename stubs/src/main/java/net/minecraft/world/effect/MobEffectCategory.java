// Stand-in for the host's net.minecraft.world.effect.MobEffectCategory, not the real class.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL;
}
