/*
 * Pure static helpers that turn slow percentages into speed scales, combine overlapping slows and
 * convert a slow difference into extra attack wind-up ticks; input slows are clamped to 0..1
 * first.
 */
package com.zaldevia.sandevistan;

import net.minecraft.util.Mth;

/**
 * Shared pure helpers for temporal slow-field math.
 */
public final class TemporalMath {

    private TemporalMath() {
    }

    public static double clampSlowPct(double slowPct) {
        return Mth.m_14008_(slowPct, 0.0, 1.0);
    }

    public static double speedScaleFromSlow(double slowPct) {
        return 1.0 - clampSlowPct(slowPct);
    }

    public static boolean isFrozen(double slowPct, double epsilon) {
        // With epsilon 0.01, a slow of 0.99 or more counts as frozen; a negative epsilon is
        // treated as 0.
        return clampSlowPct(slowPct) >= 1.0 - Math.max(0.0, epsilon);
    }

    public static boolean isFrozenFromSpeed(double speedScale, double epsilon) {
        return speedScale <= Math.max(0.0, epsilon);
    }

    public static double resolveEffectiveSlow(double worldSlowPct, double ownerOwnSlowPct) {
        return Math.max(0.0, clampSlowPct(worldSlowPct) - clampSlowPct(ownerOwnSlowPct));
    }

    public static double resolveAttackDodgeSlowPct(double attackerEffectiveSlowPct, double defenderEffectiveSlowPct) {
        return Math.max(0.0, clampSlowPct(attackerEffectiveSlowPct) - clampSlowPct(defenderEffectiveSlowPct));
    }

    /**
     * Extra ticks = base × (1/speed − 1), with speed floored at epsilon. A base of 10 at slow 0.5
     * gives 10, and at slow 0.3 gives about 4.29, rounded up to 5.
     */
    public static int resolveAttackExtraDelayTicks(int baseWindupTicks, double attackDodgeSlowPct, double epsilon) {
        if (baseWindupTicks <= 0) {
            return 0;
        }

        double normalizedEpsilon = Math.max(0.0, epsilon);
        double dodgeSlowPct = clampSlowPct(attackDodgeSlowPct);
        if (dodgeSlowPct <= normalizedEpsilon) {
            return 0;
        }

        double dodgeSpeedScale = Math.max(normalizedEpsilon, speedScaleFromSlow(dodgeSlowPct));
        double extraTicks = baseWindupTicks * ((1.0 / dodgeSpeedScale) - 1.0);
        long nearestWhole = Math.round(extraTicks);
        // Values within 1e-9 of a whole number snap to it instead of rounding up, so floating
        // error such as 15.0000000001 gives 15 rather than 16.
        if (Math.abs(extraTicks - nearestWhole) <= 0.000_000_001) {
            return Math.max(0, (int) nearestWhole);
        }

        return Math.max(0, Mth.m_14165_(extraTicks));
    }

    /**
     * Deterministic integer bit mixer: alternating xor-shifts and multiplies spread the seed so
     * neighbouring seeds give unrelated values. The result may be negative.
     */
    public static int stablePhase(int seed) {
        int value = seed;
        value ^= (value >>> 16);
        value *= 0x7feb352d;
        value ^= (value >>> 15);
        value *= 0x846ca68b;
        value ^= (value >>> 16);
        return value;
    }
}
