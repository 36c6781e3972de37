/*
 * Filters client mouse input by the cyberpsychosis lock and by temporal slowdown. While manual
 * control is locked, turnPlayer clears the shadowed fields f_91516_ and f_91517_ and is cancelled,
 * and button presses and scroll events are dropped. When not locked, turnPlayer still runs. Before
 * it does, those fields are zeroed for a frozen local player or multiplied by the local speed
 * scale.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.cyberpsychosis.CyberpsychosisClientState;
import com.zaldevia.sandevistan.TemporalClientHooks;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerCyberpsychosisMixin {
    @Shadow
    private double f_91516_;

    @Shadow
    private double f_91517_;

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$freezeMouseLook(CallbackInfo ci) {
        if (!CyberpsychosisClientState.isManualControlLocked()) {
            double speedScale = TemporalClientHooks.getLocalEffectiveSpeedScale();
            if (TemporalClientHooks.hasFrozenLocalPlayer()) {
                this.f_91516_ = 0.0D;
                this.f_91517_ = 0.0D;
            } else if (speedScale < 0.9999D) {
                this.f_91516_ *= speedScale;
                this.f_91517_ *= speedScale;
            }
            return;
        }
        // Zeroing before cancelling keeps values stored while locked from being left pending for
        // the next turnPlayer call after the lock lifts.
        this.f_91516_ = 0.0D;
        this.f_91517_ = 0.0D;
        ci.cancel();
    }

    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$freezeMouseButtons(long windowPointer, int button, int action, int modifiers, CallbackInfo ci) {
        if (!CyberpsychosisClientState.isManualControlLocked()) {
            return;
        }
        ci.cancel();
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$freezeMouseScroll(long windowPointer, double xOffset, double yOffset, CallbackInfo ci) {
        if (!CyberpsychosisClientState.isManualControlLocked()) {
            return;
        }
        ci.cancel();
    }
}
