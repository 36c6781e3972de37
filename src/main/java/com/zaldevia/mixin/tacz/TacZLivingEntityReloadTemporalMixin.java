/*
 * Wraps TACZ's LivingEntityReload.tickReloadState so that reloadTimestamp is shifted by
 * TacZTemporalCompat while the method runs and restored when it returns. The handle from
 * shiftTimestamp is held in a unique field between the HEAD and RETURN handlers and reset to
 * INACTIVE_SHIFT after use.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.compat.tacz.TacZTemporalCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntityReload", remap = false)
public abstract class TacZLivingEntityReloadTemporalMixin {
    @Unique
    private TacZTemporalCompat.TimestampShift cyberpunk$reloadShift =
            TacZTemporalCompat.INACTIVE_SHIFT;

    @Inject(
            method = "tickReloadState()Lcom/tacz/guns/api/entity/ReloadState;",
            at = @At("HEAD"),
            remap = false)
    private void cyberpunk$shiftReloadTimestamp(CallbackInfoReturnable<?> cir) {
        this.cyberpunk$reloadShift = TacZTemporalCompat.shiftTimestamp(
                this, "reloadTimestamp");
    }

    @Inject(
            method = "tickReloadState()Lcom/tacz/guns/api/entity/ReloadState;",
            at = @At("RETURN"),
            remap = false)
    private void cyberpunk$restoreReloadTimestamp(CallbackInfoReturnable<?> cir) {
        // Runs at each return of tickReloadState, so the field is restored before the result
        // reaches the caller.
        TacZTemporalCompat.restoreTimestamp(this.cyberpunk$reloadShift);
        this.cyberpunk$reloadShift = TacZTemporalCompat.INACTIVE_SHIFT;
    }
}
