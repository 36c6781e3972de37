/*
 * Wraps LivingEntity.tick so that three int counters can be rescaled on the client. HEAD snapshots
 * f_20913_, f_20916_ and f_20919_ before vanilla changes them. At TAIL, only on a level whose
 * f_46443_ flag is set and only for entities with an observed player state, each new value is
 * replaced by TemporalClientHooks.scaleObservedPlayerCounter. That call receives the previous
 * value, the new value and a distinct key per counter. The boolean f_20911_ is then recomputed
 * from the scaled f_20913_ and the observed swingTime.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalClientHooks;
import com.zaldevia.sandevistan.TemporalObservedPlayerState;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityObservedTemporalVisualMixin {
	@Shadow public int f_20916_;
	@Shadow public int f_20919_;
	@Shadow public int f_20913_;
	@Shadow public boolean f_20911_;

	@Unique private int cyberpunk$previousObservedSwingTime;
	@Unique private int cyberpunk$previousObservedHurtTime;
	@Unique private int cyberpunk$previousObservedDeathTime;

	@Inject(method = "tick", at = @At("HEAD"))
	private void cyberpunk$captureObservedCounters(CallbackInfo ci) {
		this.cyberpunk$previousObservedSwingTime = this.f_20913_;
		this.cyberpunk$previousObservedHurtTime = this.f_20916_;
		this.cyberpunk$previousObservedDeathTime = this.f_20919_;
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void cyberpunk$scaleObservedCounters(CallbackInfo ci) {
		LivingEntity self = (LivingEntity) (Object) this;
		if (!self.m_9236_().f_46443_) {
			return;
		}

		TemporalObservedPlayerState observed = TemporalClientHooks.getObservedPlayerState(self);
		if (observed == null) {
			return;
		}

		// Each counter has its own key, so the hook can tell the three counters apart for the same
		// entity.
		this.f_20913_ = TemporalClientHooks.scaleObservedPlayerCounter(self, this.cyberpunk$previousObservedSwingTime, this.f_20913_, 0x0000000000004101L);
		this.f_20916_ = TemporalClientHooks.scaleObservedPlayerCounter(self, this.cyberpunk$previousObservedHurtTime, this.f_20916_, 0x0000000000004102L);
		this.f_20919_ = TemporalClientHooks.scaleObservedPlayerCounter(self, this.cyberpunk$previousObservedDeathTime, this.f_20919_, 0x0000000000004103L);

		// The flag becomes false only when both the observed swingTime and the scaled counter are
		// at or below zero. In every other case it is set true.
		if (observed.swingTime() <= 0 && this.f_20913_ <= 0) {
			this.f_20911_ = false;
		} else if (observed.swingTime() > 0 || this.f_20913_ > 0) {
			this.f_20911_ = true;
		}
	}
}
