/*
 * Scales how fast three of a server player's countdown timers run out each tick. At the start of
 * each tick it stores the current spawn-invulnerable time, the invulnerable time and the portal
 * cooldown in three unique fields. At the end of the same tick it passes each stored value and the
 * new value to TemporalHooks.scalePlayerDecrementingCounter and writes the result back. The head
 * hook must run before the tail hook in the same tick, because the tail hook reads only what the
 * head hook stored.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerTemporalTimersMixin {
    @Shadow
    private int f_8921_;

    @Unique
    private int cyberpunk$previousSpawnInvulnerableTime;

    @Unique
    private int cyberpunk$previousInvulnerableTime;

    @Unique
    private int cyberpunk$previousPortalCooldown;

    @Inject(method = "tick", at = @At("HEAD"))
    private void cyberpunk$captureServerPlayerTimers(CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        cyberpunk$previousSpawnInvulnerableTime = this.f_8921_;
        cyberpunk$previousInvulnerableTime = player.f_19802_;
        cyberpunk$previousPortalCooldown = player.m_287157_();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void cyberpunk$scaleServerPlayerTimers(CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // Each counter passes its own long constant as the last argument, so the hook can tell the
        // three counters apart.
        this.f_8921_ = TemporalHooks.scalePlayerDecrementingCounter(player, cyberpunk$previousSpawnInvulnerableTime, this.f_8921_, 29442L);
        player.f_19802_ = TemporalHooks.scalePlayerDecrementingCounter(player, cyberpunk$previousInvulnerableTime, player.f_19802_, 29443L);
        player.m_287199_(TemporalHooks.scalePlayerDecrementingCounter(player, cyberpunk$previousPortalCooldown, player.m_287157_(), 29444L));
    }
}
