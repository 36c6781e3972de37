/*
 * Wraps TACZ's LivingEntityBolt.tickBolt so that the instance's boltTimestamp field is shifted by
 * TacZTemporalCompat.shiftTimestamp for the length of the call and put back with restoreTimestamp
 * afterwards. The handle returned at HEAD is kept in a unique field until RETURN.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.compat.tacz.TacZTemporalCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntityBolt", remap = false)
public abstract class TacZLivingEntityBoltTemporalMixin {
    /**
     * Holds the handle from the HEAD handler for the RETURN handler; it is INACTIVE_SHIFT between
     * calls.
     */
    @Unique
    private TacZTemporalCompat.TimestampShift cyberpunk$boltShift =
            TacZTemporalCompat.INACTIVE_SHIFT;

    @Inject(method = "tickBolt()V", at = @At("HEAD"), remap = false)
    private void cyberpunk$shiftBoltTimestamp(CallbackInfo ci) {
        this.cyberpunk$boltShift = TacZTemporalCompat.shiftTimestamp(
                this, "boltTimestamp");
    }

    @Inject(method = "tickBolt()V", at = @At("RETURN"), remap = false)
    private void cyberpunk$restoreBoltTimestamp(CallbackInfo ci) {
        TacZTemporalCompat.restoreTimestamp(this.cyberpunk$boltShift);
        // Resetting to INACTIVE_SHIFT keeps a later RETURN without a matching HEAD from reusing
        // this handle.
        this.cyberpunk$boltShift = TacZTemporalCompat.INACTIVE_SHIFT;
    }
}
