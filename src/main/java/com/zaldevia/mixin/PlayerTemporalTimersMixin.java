/*
 * Makes Player.tick obey TemporalHooks on the server. The tick reads f_36101_ at its start and
 * writes a scaled value at its end. The scaling comes from
 * TemporalHooks.scalePlayerDecrementingCounter, given the before and after values and the constant
 * 29441L. ItemCooldowns.tick is redirected so server players' cooldowns advance only when
 * TemporalHooks.shouldTickPlayerCooldowns allows it. Non-server players keep vanilla behaviour.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemCooldowns;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerTemporalTimersMixin {
    /**
     * Value of f_36101_ at HEAD, so the TAIL hook sees this tick's before and after values.
     */
    @Unique
    private int cyberpunk$previousTakeXpDelay;

    @Shadow
    public int f_36101_;

    @Inject(method = "tick", at = @At("HEAD"))
    private void cyberpunk$capturePlayerTimers(CallbackInfo ci) {
        cyberpunk$previousTakeXpDelay = this.f_36101_;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void cyberpunk$scalePlayerTimers(CallbackInfo ci) {
        // Only server players are scaled; on other players f_36101_ stays as the tick left it.
        if ((Object) this instanceof ServerPlayer player) {
            this.f_36101_ = TemporalHooks.scalePlayerDecrementingCounter(
                    player,
                    cyberpunk$previousTakeXpDelay,
                    this.f_36101_,
                    29441L
            );
        }
    }

    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemCooldowns;tick()V")
    )
    private void cyberpunk$gatePlayerCooldownTicks(ItemCooldowns cooldowns) {
        // When the hook says no, the call is skipped and the cooldowns do not advance this tick.
        if ((Object) this instanceof ServerPlayer player) {
            if (TemporalHooks.shouldTickPlayerCooldowns(player)) {
                cooldowns.m_41518_();
            }
            return;
        }

        // Players that are not ServerPlayer always tick cooldowns as vanilla does.
        cooldowns.m_41518_();
    }
}
