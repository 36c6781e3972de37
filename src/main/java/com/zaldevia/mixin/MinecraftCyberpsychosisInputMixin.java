/*
 * Cancels Minecraft's handleKeybinds at its start whenever CyberpsychosisClientState reports
 * manual control as locked, so no keybind is processed on that call; otherwise keybind handling
 * runs normally.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.cyberpsychosis.CyberpsychosisClientState;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftCyberpsychosisInputMixin {
    @Inject(method = "handleKeybinds", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$freezeManualKeybinds(CallbackInfo ci) {
        if (CyberpsychosisClientState.isManualControlLocked()) {
            ci.cancel();
        }
    }
}
