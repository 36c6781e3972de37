/*
 * Replaces the per-tick death update of Cataclysm Animation_Monsters so that the f_20919_ counter
 * advances through the temporal scaler instead of by one per call. On a call where the scaled
 * counter does not move, the whole update is skipped, so both the death AI and removal wait.
 */
package com.zaldevia.mixin.cataclysm;

import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.L_Ender.cataclysm.entity.etc.Animation_Monsters", remap = false)
public abstract class AnimationMonstersDeathTemporalMixin {
    /**
     * Per-hook salt handed to the scaler; it differs from the salts the other hooks here pass.
     */
    private static final long CYBERPUNK$CATACLYSM_DEATH_SALT = 2268862424699183153L;

    @Shadow(remap = false)
    protected abstract void onDeathAIUpdate();

    @Inject(method = "onDeathUpdate(I)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void cyberpunk$slowCataclysmDeath(int deathTimer, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        LivingEntity living = (LivingEntity) (Object) this;
        int previousDeathTime = living.f_20919_;
        int nextDeathTime = TemporalHooks.scaleDiscreteCounter(
                entity,
                previousDeathTime,
                previousDeathTime + 1,
                CYBERPUNK$CATACLYSM_DEATH_SALT);
        // A call with no progress, for example previous 10 and scaled 10, cancels the original, so
        // onDeathAIUpdate does not run either.
        if (nextDeathTime <= previousDeathTime) {
            ci.cancel();
            return;
        }

        this.onDeathAIUpdate();
        living.f_20919_ = nextDeathTime;

        // Removal happens only server-side and only while the entity is not already removed, once
        // the counter reaches the deathTimer argument. The original is cancelled on every path, so
        // it never also advances the counter.
        if (living.f_20919_ >= deathTimer && !entity.m_9236_().m_5776_() && !entity.m_213877_()) {
            entity.m_9236_().m_7605_(entity, (byte) 60);
            entity.m_142687_(Entity.RemovalReason.KILLED);
        }
        ci.cancel();
    }
}
