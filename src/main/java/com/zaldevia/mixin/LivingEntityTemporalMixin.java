/*
 * Hooks living-entity movement, jumping, status effects, item use, death and ticking into
 * TemporalHooks. Travel and both jump methods are bracketed by a push call at HEAD and a pop call
 * at TAIL on the same entity, so the hooks know which entity is inside that call. Effect ticking,
 * item-use progress and the death tick are gated at HEAD, and the hooks' answer decides whether
 * the call is cancelled. Each tick saves f_20922_ at HEAD. For players only, it is then replaced
 * at TAIL with the value that scalePlayerAttackTicker derives from the saved and current values.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityTemporalMixin {
    @Shadow
    protected int f_20922_;

    /**
     * Per-entity copy of f_20922_ taken at tick HEAD; it is only meaningful between the HEAD and
     * TAIL injections of the same tick.
     */
    @Unique
    private int cyberpunk$previousAttackStrengthTicker;

    @Inject(method = "travel", at = @At("HEAD"))
    private void cyberpunk$pushTravelContext(Vec3 movementInput, CallbackInfo ci) {
        TemporalHooks.pushLivingTravel((LivingEntity) (Object) this);
    }

    @Inject(method = "travel", at = @At("TAIL"))
    private void cyberpunk$popTravelContext(Vec3 movementInput, CallbackInfo ci) {
        TemporalHooks.popLivingTravel((LivingEntity) (Object) this);
    }

    @Inject(method = "jumpFromGround", at = @At("HEAD"))
    private void cyberpunk$pushJumpImpulse(CallbackInfo ci) {
        TemporalHooks.pushFullImpulse((LivingEntity) (Object) this);
    }

    @Inject(method = "jumpFromGround", at = @At("TAIL"))
    private void cyberpunk$popJumpImpulse(CallbackInfo ci) {
        TemporalHooks.popFullImpulse((LivingEntity) (Object) this);
    }

    /**
     * Liquid jumps use the same full-impulse push/pop pair as ground jumps, so both jump paths
     * reach the hooks the same way.
     */
    @Inject(method = "jumpInLiquid", at = @At("HEAD"))
    private void cyberpunk$pushLiquidJumpImpulse(TagKey<Fluid> fluid, CallbackInfo ci) {
        TemporalHooks.pushFullImpulse((LivingEntity) (Object) this);
    }

    @Inject(method = "jumpInLiquid", at = @At("TAIL"))
    private void cyberpunk$popLiquidJumpImpulse(TagKey<Fluid> fluid, CallbackInfo ci) {
        TemporalHooks.popFullImpulse((LivingEntity) (Object) this);
    }

    @Inject(method = "tickEffects", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$gateEffectTick(CallbackInfo ci) {
        if (!TemporalHooks.shouldTickLivingEffects((LivingEntity) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "updatingUsingItem", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$gateUseItemProgress(CallbackInfo ci) {
        if (!TemporalHooks.shouldTickUsingItem((LivingEntity) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Unlike the other gates, a true answer here cancels: the vanilla death tick runs only when
     * handleLivingDeathTick returns false.
     */
    @Inject(method = "tickDeath", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$gateDeathAnimation(CallbackInfo ci) {
        if (TemporalHooks.handleLivingDeathTick((LivingEntity) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Remembers the attack strength ticker before the vanilla tick so that, for players,
     * the change made during the tick can be rescaled afterwards.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void cyberpunk$captureAttackTicker(CallbackInfo ci) {
        this.cyberpunk$previousAttackStrengthTicker = this.f_20922_;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void cyberpunk$scaleAttackTicker(CallbackInfo ci) {
        // Non-player entities keep whatever value the vanilla tick left in f_20922_; their saved
        // copy is recorded at HEAD but never read.
        if ((Object) this instanceof Player player) {
            this.f_20922_ = TemporalHooks.scalePlayerAttackTicker(
                    player,
                    this.cyberpunk$previousAttackStrengthTicker,
                    this.f_20922_);
        }
    }
}
