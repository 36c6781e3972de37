/*
 * Blocks starting an attack or an item use on the client while TemporalClientHooks reports the
 * local player as frozen; otherwise both run unchanged.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalClientHooks;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftTemporalInputMixin {
    /**
     * startAttack returns a boolean, so the gate returns false without running the method body.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$gateTemporalAttack(CallbackInfoReturnable<Boolean> cir) {
        if (TemporalClientHooks.hasFrozenLocalPlayer()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$gateTemporalUse(CallbackInfo ci) {
        if (TemporalClientHooks.hasFrozenLocalPlayer()) {
            ci.cancel();
        }
    }
}
