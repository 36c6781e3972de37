/*
 * Rescales the delay passed to TACZ's AnimationStateMachine.setExitingTime through
 * TacZClientTemporalCompat before the method body reads it.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.client.compat.tacz.TacZClientTemporalCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "com.tacz.guns.api.client.animation.statemachine.AnimationStateMachine", remap = false)
public abstract class TacZAnimationStateMachineTemporalMixin {
    /**
     * With argsOnly at HEAD, the single long parameter is rewritten on entry, so every use inside
     * setExitingTime sees the scaled delay.
     */
    @ModifyVariable(
            method = "setExitingTime(J)V",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false
    )
    private long cyberpunk$scaleExitingDelay(long delayMillis) {
        return TacZClientTemporalCompat.scaleLocalDurationMillis(delayMillis);
    }
}
