/*
 * Skips a mob's serverAiStep on any tick where TemporalHooks.shouldTickMobAi returns false, so AI
 * only advances on ticks the hook allows.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MobTemporalMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$gateMobAi(CallbackInfo ci) {
        if (!TemporalHooks.shouldTickMobAi((Mob) (Object) this)) {
            ci.cancel();
        }
    }
}
