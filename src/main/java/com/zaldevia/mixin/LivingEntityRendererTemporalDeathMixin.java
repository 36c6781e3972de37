/*
 * At the HEAD of setupRotations, while TemporalHooks reports a positive visual death time for the
 * entity, vanilla rotation setup is replaced. The replacement applies the body yaw, adding an
 * oscillation when m_5936_ is true and skipping the yaw for sleeping poses. It then tips the model
 * by a progress value derived from the visual death time, scaled by m_6441_, and cancels the
 * vanilla method. At zero or below, vanilla runs unchanged.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalHooks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererTemporalDeathMixin<T extends LivingEntity, M extends EntityModel<T>> {
	@Shadow
	protected abstract boolean m_5936_(T livingEntity);

	@Shadow
	protected abstract float m_6441_(T livingEntity);

	@Inject(method = "setupRotations", at = @At("HEAD"), cancellable = true)
	private void cyberpunk$renderSmoothDeath(
		T entity,
		PoseStack poseStack,
		float bob,
		float bodyRotation,
		float partialTick,
		CallbackInfo ci
	) {
		double visualDeathTime = TemporalHooks.getVisualDeathTime(entity, partialTick);
		if (visualDeathTime <= 0.0D) {
			return;
		}

		if (this.m_5936_(entity)) {
			// Adds cos(f_19797_ × 3.25) × 0.4π to the yaw, using the entity's f_19797_ counter as
			// the phase.
			bodyRotation += (float) (Math.cos((double) entity.f_19797_ * 3.25D) * Math.PI * 0.4D);
		}

		if (!entity.m_217003_(Pose.SLEEPING)) {
			poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRotation));
		}

		// Progress grows with visual death time and is square-rooted, then clamped. At a time of 1
		// it is 0; at 11 it is 0.8, whose square root is about 0.89; from 13.5 onward it clamps to
		// 1. A fractional visual time moves the tilt between ticks.
		float deathProgress = ((float) visualDeathTime - 1.0F) / 20.0F * 1.6F;
		deathProgress = Mth.m_14116_(Math.max(0.0F, deathProgress));
		if (deathProgress > 1.0F) {
			deathProgress = 1.0F;
		}

		poseStack.m_252781_(Axis.f_252403_.m_252977_(deathProgress * this.m_6441_(entity)));
		ci.cancel();
	}

}
