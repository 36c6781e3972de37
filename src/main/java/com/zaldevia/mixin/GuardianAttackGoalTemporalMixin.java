package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalAttackWindowRuntime;

import net.minecraft.world.entity.monster.Guardian;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.entity.monster.Guardian$GuardianAttackGoal")
public abstract class GuardianAttackGoalTemporalMixin {
    /**
     * The goal does not give the mixin its guardian, so the constructor argument is kept here for
     * the tick hooks.
     */
    @Unique
    private Guardian cyberpunk$guardian;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void cyberpunk$keepGuardian(Guardian guardian, CallbackInfo ci) {
        cyberpunk$guardian = guardian;
    }

    /**
     * The beam is queued as it locks on, with the guardian's attack duration as its dodge window.
     */
    @Inject(
        method = "tick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/monster/Guardian;setActiveAttackTarget(I)V", shift = At.Shift.AFTER)
    )
    private void cyberpunk$queueTemporalBeam(CallbackInfo ci) {
        // The beam is queued only when m_5448_ is non-null, and that same value is passed as its
        // target.
        if (cyberpunk$guardian.m_5448_() != null) {
            TemporalAttackWindowRuntime.tryQueueGuardianBeam(cyberpunk$guardian, cyberpunk$guardian.m_5448_());
        }
    }

    /**
     * While the beam is queued, the vanilla hits and the target reset after them are skipped; the
     * replay does both.
     */
    @Inject(
        method = "tick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", ordinal = 0),
        cancellable = true
    )
    private void cyberpunk$holdBeamImpact(CallbackInfo ci) {
        // Ordinal 0 is the first hurt call in tick. Cancelling there returns from tick, so the
        // rest of that tick is skipped too.
        if (TemporalAttackWindowRuntime.shouldSuppressGuardianBeamImpact(cyberpunk$guardian)) {
            ci.cancel();
        }
    }
}
