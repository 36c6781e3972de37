/*
 * Lets primed TNT's fuse run at a fractional rate under TemporalHooks' effective speed scale. Each
 * tick, HEAD computes a fractional next fuse, the redirected discard and explode calls act only
 * once that value reaches the config's temporal epsilon, and TAIL writes its ceiling back as the
 * integer fuse. Both fields stay NaN while the scale is 1 or more, and every hook then behaves as
 * vanilla. Example at scale 0.25 from fuse 80: next becomes 79.75 and TAIL sets ceil(79.75)=80.
 * The next tick continues from 79.75, so the integer fuse drops by one about every four ticks.
 */
package com.zaldevia.mixin;

import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.world.entity.item.PrimedTnt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PrimedTnt.class)
public abstract class PrimedTntTemporalMixin {
    /**
     * NaN means the entity is not slowed; Double.isFinite tells the two cases apart.
     */
    @Unique
    private double cyberpunk$virtualFuse = Double.NaN;

    @Unique
    private double cyberpunk$nextVirtualFuse = Double.NaN;

    @Shadow
    public abstract void m_32085_(int fuse);

    @Shadow
    public abstract int m_32100_();

    @Shadow
    protected abstract void m_32103_();

    @Inject(method = "tick", at = @At("HEAD"))
    private void cyberpunk$captureScaledFuse(CallbackInfo ci) {
        double speedScale = TemporalHooks.getEffectiveSpeedScale((PrimedTnt) (Object) this);
        if (speedScale >= 1.0D) {
            cyberpunk$virtualFuse = Double.NaN;
            cyberpunk$nextVirtualFuse = Double.NaN;
            return;
        }

        // The first slowed tick seeds from the integer fuse; later ticks continue the stored
        // fraction, so it is not lost to the ceiling written at TAIL.
        double current = Double.isFinite(cyberpunk$virtualFuse) ? cyberpunk$virtualFuse : this.m_32100_();
        cyberpunk$virtualFuse = current;
        // Clamped at 0; a scale of 0 makes next equal current, so the fuse holds still.
        cyberpunk$nextVirtualFuse = Math.max(0.0D, current - speedScale);
    }

    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/item/PrimedTnt;discard()V")
    )
    private void cyberpunk$delayDiscard(PrimedTnt tnt) {
        // When vanilla asks to discard, it goes ahead only at normal speed or once the fractional
        // fuse is at or below epsilon; otherwise the TNT survives and TAIL sets the fuse to
        // ceil(next), for example 1 for 0.4.
        if (!Double.isFinite(cyberpunk$nextVirtualFuse) || cyberpunk$nextVirtualFuse <= ZaldeviaServerConfig.getTemporalQueryEpsilon()) {
            tnt.m_146870_();
        }
    }

    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/item/PrimedTnt;explode()V")
    )
    private void cyberpunk$delayExplosion(PrimedTnt tnt) {
        // Same gate as discard, so a slowed TNT neither vanishes nor explodes early.
        if (!Double.isFinite(cyberpunk$nextVirtualFuse) || cyberpunk$nextVirtualFuse <= ZaldeviaServerConfig.getTemporalQueryEpsilon()) {
            this.m_32103_();
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void cyberpunk$applyScaledFuse(CallbackInfo ci) {
        // NaN means normal speed, so the fuse the tick wrote is kept.
        if (!Double.isFinite(cyberpunk$nextVirtualFuse)) {
            return;
        }

        cyberpunk$virtualFuse = cyberpunk$nextVirtualFuse;
        // Rounding up keeps the integer fuse above 0 while any fraction above 0 remains.
        this.m_32085_((int) Math.ceil(cyberpunk$nextVirtualFuse));
    }
}
