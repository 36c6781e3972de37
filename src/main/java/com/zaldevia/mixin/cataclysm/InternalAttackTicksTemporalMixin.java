/*
 * Scales the attackTicks counter of Cataclysm's internal animation monsters and pets. The value is
 * captured at the head of m_8119_, and after the rest of that call has changed it, the old and new
 * values go through the temporal scaler and the result is written back.
 */
package com.zaldevia.mixin.cataclysm;

import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.Internal_Animation_Monster",
        "com.github.L_Ender.cataclysm.entity.Pet.InternalAnimationPet"
}, remap = false)
public abstract class InternalAttackTicksTemporalMixin {
    private static final long CYBERPUNK$CATACLYSM_ATTACK_TICKS_SALT = 4497494163173052596L;

    @Shadow(remap = false)
    public int attackTicks;

    @Unique
    private int cyberpunk$previousAttackTicks;

    @Inject(method = "m_8119_()V", at = @At("HEAD"), remap = false)
    private void cyberpunk$captureAttackTicks(CallbackInfo ci) {
        this.cyberpunk$previousAttackTicks = this.attackTicks;
    }

    @Inject(method = "m_8119_()V", at = @At("TAIL"), remap = false)
    private void cyberpunk$scaleAttackTicks(CallbackInfo ci) {
        // Runs at the tail, after the whole tick, so whatever reset or increment the tick made is
        // the step that gets scaled.
        this.attackTicks = TemporalHooks.scaleDiscreteCounter(
                (Entity) (Object) this,
                this.cyberpunk$previousAttackTicks,
                this.attackTicks,
                CYBERPUNK$CATACLYSM_ATTACK_TICKS_SALT);
    }
}
