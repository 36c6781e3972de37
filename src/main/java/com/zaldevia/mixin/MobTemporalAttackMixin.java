/*
 * Offers each mob melee attack on a living target to TemporalAttackWindowRuntime.tryQueueMobMelee
 * before doHurtTarget runs. When the offer is accepted, the vanilla attack is skipped and
 * doHurtTarget returns true. Non-living targets and refused offers fall through to the vanilla
 * code.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalAttackWindowRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class MobTemporalAttackMixin {
    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$queueTemporalMobAttack(Entity target, CallbackInfoReturnable<Boolean> cir) {
        if (target instanceof LivingEntity living && TemporalAttackWindowRuntime.tryQueueMobMelee((Mob) (Object) this, living)) {
            cir.setReturnValue(true);
        }
    }
}
