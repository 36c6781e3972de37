/*
 * Lets TemporalHooks decide, per player, whether the game-mode tick runs at all.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayerGameMode.class)
public abstract class ServerPlayerGameModeTemporalMixin {

    @Shadow
    @Final
    protected ServerPlayer f_9245_;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$gateGameModeTick(CallbackInfo ci) {
        // Cancelling at HEAD skips the entire tick whenever shouldTickPlayerGameMode returns false
        // for f_9245_.
        if (!TemporalHooks.shouldTickPlayerGameMode(f_9245_)) {
            ci.cancel();
        }
    }
}
