/*
 * Immutable record of one running animation on an entity. The compact constructor clamps
 * phaseDurationTicks to at least 1 and turns a null adjustment into AnimationPoseAdjustment.ZERO.
 */
package com.zaldevia.animation;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record ActiveAnimation(
        int entityId,
        UUID playerId,
        ResourceLocation animationId,
        AnimationTarget target,
        long startTick,
        int phaseDurationTicks,
        AnimationPoseAdjustment adjustment
) {
    public ActiveAnimation {
        phaseDurationTicks = Math.max(1, phaseDurationTicks);
        adjustment = adjustment == null ? AnimationPoseAdjustment.ZERO : adjustment;
    }

    /**
     * Delegates to the definition registered under animationId, passing worldTick and startTick.
     * An unregistered id yields "unknown".
     */
    public String phaseName(long worldTick) {
        return CyberAnimationRegistry.get(animationId)
                .map(definition -> definition.phaseName(worldTick, startTick))
                .orElse("unknown");
    }
}
