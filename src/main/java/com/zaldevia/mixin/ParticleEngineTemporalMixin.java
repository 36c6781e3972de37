package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalClientHooks;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ParticleEngine.class)
public abstract class ParticleEngineTemporalMixin {
    /**
     * The particle ticks through TemporalClientHooks, which runs its vanilla tick and then scales
     * its step and age inside a slowed bubble.
     */
    @Redirect(method = "tickParticle", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/particle/Particle;tick()V"))
    private void cyberpunk$tickScaledParticle(Particle particle) {
        // Replaces the particle's own tick. The hook has to run Particle.tick itself, or particles
        // would stop moving and never age out.
        TemporalClientHooks.tickParticle(particle);
    }
}
