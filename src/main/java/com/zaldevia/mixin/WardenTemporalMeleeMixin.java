/*
 * Lets the temporal attack-window runtime take over warden melee hits, deciding at the start of
 * each hit whether the vanilla attack body runs at all.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalAttackWindowRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Warden.class)
public abstract class WardenTemporalMeleeMixin {
    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$queueTemporalWardenMelee(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // Non-living targets and refused queues fall through to the normal attack, while an
        // accepted queue reports success and skips it.
        if (target instanceof LivingEntity living && TemporalAttackWindowRuntime.tryQueueMobMelee((Warden) (Object) this, living)) {
            cir.setReturnValue(true);
        }
    }
}
