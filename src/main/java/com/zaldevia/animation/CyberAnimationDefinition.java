/*
 * Describes an animation that alternates between two named phases on a fixed tick period,
 * normalising its inputs when constructed; phaseName maps a world tick, measured from a start
 * tick, to phase A or B.
 */
package com.zaldevia.animation;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record CyberAnimationDefinition(
    ResourceLocation id,
    AnimationTarget target,
    int phaseDurationTicks,
    ResourceLocation geckoRenderLayer,
    String geckoController,
    String geckoPhaseA,
    String geckoPhaseB,
    Set<AnimationChannel> channels
) {
    public CyberAnimationDefinition {
        // A duration of at least 1 keeps the division in phaseName from dividing by zero.
        phaseDurationTicks = Math.max(1, phaseDurationTicks);
        geckoController = geckoController == null || geckoController.isBlank() ? "main" : geckoController;
        geckoPhaseA = geckoPhaseA == null || geckoPhaseA.isBlank() ? "idle_a" : geckoPhaseA;
        geckoPhaseB = geckoPhaseB == null || geckoPhaseB.isBlank() ? "idle_b" : geckoPhaseB;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the separate
        // empty case; copying also means later changes to the caller's set do not reach the
        // record.
        channels = channels == null || channels.isEmpty()
            ? EnumSet.noneOf(AnimationChannel.class)
            : EnumSet.copyOf(channels);
    }

    public String phaseName(long worldTick, long startTick) {
        // Example: duration 20, start 100, world 145 gives elapsed 45, 45/20 = 2, 2 % 2 = 0, so
        // phase A; a world tick before the start clamps to 0 and also gives A.
        long elapsed = Math.max(0L, worldTick - startTick);
        long phaseIndex = (elapsed / phaseDurationTicks) % 2L;
        return phaseIndex == 0L ? geckoPhaseA : geckoPhaseB;
    }
}
