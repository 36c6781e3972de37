/*
 * Slows the creeper fuse when TemporalHooks.getEffectiveSpeedScale is below 1 by keeping
 * fractional swell values beside the integer fields. At the head of tick it computes the next
 * fractional value, and the explode call inside tick proceeds only once that value reaches the
 * fuse bound. At the tail it writes the floors back into the integer fields, and getSwelling
 * interpolates the fractional pair for rendering. A scale of 1 or more resets all three values to
 * NaN, which every hook reads as inactive.
 */
package com.zaldevia.mixin;

import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Creeper.class)
public abstract class CreeperTemporalMixin {
    @Shadow private int f_32269_;
    @Shadow private int f_32270_;
    @Shadow private int f_32271_;
    /**
     * NaN means no scaled swell is active; the previous and next values are set at the head of
     * tick, and this one takes the next value at the tail.
     */
    @Unique private double cyberpunk$virtualSwell = Double.NaN;
    @Unique private double cyberpunk$previousVirtualSwell = Double.NaN;
    @Unique private double cyberpunk$nextVirtualSwell = Double.NaN;

    @Shadow public abstract boolean m_32311_();
    @Shadow public abstract int m_32310_();
    @Invoker("explodeCreeper") protected abstract void cyberpunk$invokeExplodeCreeper();

    @Inject(method = "tick", at = @At("HEAD"))
    private void cyberpunk$captureScaledSwell(CallbackInfo ci) {
        double speedScale = TemporalHooks.getEffectiveSpeedScale((Creeper)(Object)this);
        if (speedScale >= 1.0D) {
            this.cyberpunk$virtualSwell = Double.NaN;
            this.cyberpunk$previousVirtualSwell = Double.NaN;
            this.cyberpunk$nextVirtualSwell = Double.NaN;
            return;
        }

        // Starts from the stored fractional swell, or from the integer field f_32270_ on the first
        // scaled tick.
        double current = Double.isFinite(this.cyberpunk$virtualSwell) ? this.cyberpunk$virtualSwell : (double)this.f_32270_;
        // Direction is +1 when m_32311_ is true, otherwise m_32310_'s value. For example, speed
        // scale 0.25 and swell 10 rising give 10.25, clamped to [0, f_32271_].
        int dir = this.m_32311_() ? 1 : this.m_32310_();
        this.cyberpunk$previousVirtualSwell = current;
        this.cyberpunk$nextVirtualSwell = Mth.m_14008_(current + dir * speedScale, 0.0D, this.f_32271_);
    }

    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/monster/Creeper;explodeCreeper()V"))
    private void cyberpunk$delayExplosionUntilVirtualFuse(Creeper creeper) {
        // Explodes when no scaled value exists or the next value is within the configured epsilon
        // of f_32271_; with a bound of 30 and an epsilon of 0.001, the value must be at least
        // 29.999.
        if (!Double.isFinite(this.cyberpunk$nextVirtualSwell) || this.cyberpunk$nextVirtualSwell >= this.f_32271_ - ZaldeviaServerConfig.getTemporalQueryEpsilon()) {
            this.cyberpunk$invokeExplodeCreeper();
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void cyberpunk$applyScaledSwell(CallbackInfo ci) {
        if (!Double.isFinite(this.cyberpunk$nextVirtualSwell)) {
            return;
        }
        // Flooring overwrites what tick itself wrote, so the integer fields advance only at the
        // slowed rate.
        this.f_32269_ = Mth.m_14107_(this.cyberpunk$previousVirtualSwell);
        this.f_32270_ = Mth.m_14107_(this.cyberpunk$nextVirtualSwell);
        this.cyberpunk$virtualSwell = this.cyberpunk$nextVirtualSwell;
    }

    /**
     * Renders from the fractional pair, interpolated by partialTick and divided by f_32271_ - 2
     * (at least 1). For example, 10 to 10.25 at half a tick with a bound of 30 gives 10.125 / 28.
     */
    @Inject(method = "getSwelling", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$renderVirtualSwell(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (!Double.isFinite(this.cyberpunk$virtualSwell) || !Double.isFinite(this.cyberpunk$previousVirtualSwell)) {
            return;
        }
        float denominator = Math.max(1.0F, this.f_32271_ - 2);
        float swellValue = (float)Mth.m_14139_(partialTick, this.cyberpunk$previousVirtualSwell, this.cyberpunk$virtualSwell);
        cir.setReturnValue(swellValue / denominator);
    }
}
