/*
 * Adjusts KeyboardInput.tick on the client. While cyberpsychosis locks manual control, a HEAD hook
 * clears all movement input and cancels vanilla. Otherwise a TAIL hook sets f_108572_ from
 * ClientInputTracker's jump buffer, and then forces it false while temporal code has frozen the
 * local player.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.ClientInputTracker;
import com.zaldevia.client.cyberpsychosis.CyberpsychosisClientState;
import com.zaldevia.sandevistan.TemporalClientHooks;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class KeyboardInputJumpBufferMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$hardLockManualMovement(final boolean isMovingSlowly, final float movementSpeed, final CallbackInfo ci) {
        if (!CyberpsychosisClientState.isManualControlLocked()) {
            return;
        }

        // Both floats are zeroed and all six booleans cleared, so no input from the previous tick
        // survives. Cancelling at HEAD also skips the TAIL hook below.
        final Input input = (Input) (Object) this;
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108572_ = false;
        input.f_108573_ = false;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        ClientInputTracker.clearJumpBuffer();
        ci.cancel();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void cyberpunk$bufferJump(final boolean isMovingSlowly, final float movementSpeed, final CallbackInfo ci) {
        final Input input = (Input) (Object) this;
        // If vanilla set f_108572_, the buffer is cleared. Otherwise a buffered entry can set it.
        if (input.f_108572_) {
            ClientInputTracker.clearJumpBuffer();
        } else if (ClientInputTracker.consumeJumpBuffer()) {
            input.f_108572_ = true;
        }
        // Checked last, so a frozen local player ends with f_108572_ false even after
        // consumeJumpBuffer has run this tick.
        if (TemporalClientHooks.hasFrozenLocalPlayer()) {
            input.f_108572_ = false;
        }
    }
}
