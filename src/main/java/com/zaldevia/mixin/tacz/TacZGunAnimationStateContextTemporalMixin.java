/*
 * Puts TACZ's gun animation state context on the timeline kept by TacZClientTemporalCompat. The
 * shoot interval and the client interval adjustment are scaled as durations. The last shot
 * timestamp is mapped with virtualizeLocalTimestamp, and the current timestamp is replaced by the
 * virtual clock. Because both timestamps are on one timeline, a difference such as current minus
 * last shot is measured in the same virtual time.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.client.compat.tacz.TacZClientTemporalCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.animation.statemachine.GunAnimationStateContext", remap = false)
public abstract class TacZGunAnimationStateContextTemporalMixin {
    @Inject(method = "getShootInterval()J", at = @At("RETURN"), cancellable = true, remap = false)
    private void cyberpunk$scaleShootInterval(CallbackInfoReturnable<Long> cir) {
        // The Long return value is unboxed for the scale call and the scaled result is boxed back
        // as the new return value.
        cir.setReturnValue(TacZClientTemporalCompat.scaleLocalDurationMillis(cir.getReturnValue()));
    }

    @Inject(method = "getLastShootTimestamp()J", at = @At("RETURN"), cancellable = true, remap = false)
    private void cyberpunk$virtualizeLastShootTimestamp(CallbackInfoReturnable<Long> cir) {
        cir.setReturnValue(TacZClientTemporalCompat.virtualizeLocalTimestamp(cir.getReturnValue()));
    }

    @Inject(method = "getCurrentTimestamp()J", at = @At("RETURN"), cancellable = true, remap = false)
    private void cyberpunk$virtualizeCurrentTimestamp(CallbackInfoReturnable<Long> cir) {
        // The original return value is ignored; only virtualLocalCurrentTimeMillis is returned,
        // which keeps it on the same timeline as the virtualized last shot timestamp.
        cir.setReturnValue(TacZClientTemporalCompat.virtualLocalCurrentTimeMillis());
    }

    @ModifyVariable(
            method = "adjustClientShootInterval(J)V",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false
    )
    private long cyberpunk$scaleClientShootIntervalAdjustment(long adjustmentMillis) {
        // Scales the adjustment on entry, so adjustClientShootInterval applies it in the same
        // units as the scaled shoot interval.
        return TacZClientTemporalCompat.scaleLocalDurationMillis(adjustmentMillis);
    }
}
