/*
 * Replaces the elapsed-time argument of TACZ's LivingEntityShoot.getShootCoolDown with the value
 * TacZTemporalCompat.scaleShootElapsed computes for this instance, before the method body reads
 * it.
 */
package com.zaldevia.mixin.tacz;

import com.zaldevia.compat.tacz.TacZTemporalCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntityShoot", remap = false)
public abstract class TacZLivingEntityShootTemporalMixin {
    @ModifyVariable(
            method = "getShootCoolDown(J)J",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false)
    private long cyberpunk$scaleElapsedSinceLastShot(long elapsedSinceBase) {
        // Only the long argument is changed; the method's own cooldown logic then runs on the
        // scaled elapsed time.
        return TacZTemporalCompat.scaleShootElapsed(this, elapsedSinceBase);
    }
}
