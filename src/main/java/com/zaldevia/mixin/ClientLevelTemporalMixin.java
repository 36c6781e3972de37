/*
 * Wraps every client entity tick, passenger ticks included, in a TemporalHooks push at the start
 * and a pop at the end, so code running during that tick can tell which entity is ticking. Each
 * push is matched by a pop when the method returns normally. It also filters ambient particles
 * emitted by doAnimateTick through TemporalClientHooks.shouldSpawnAt.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalClientHooks;
import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientLevelTemporalMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"))
    private void cyberpunk$pushTickingEntity(Entity entity, CallbackInfo ci) {
        TemporalHooks.pushTickingEntity(entity);
    }

    @Inject(method = "tickNonPassenger", at = @At("TAIL"))
    private void cyberpunk$popTickingEntity(Entity entity, CallbackInfo ci) {
        TemporalHooks.popTickingEntity(entity);
    }

    /**
     * The passenger, not the parent, is pushed, so hooks see the entity actually being ticked.
     */
    @Inject(method = "tickPassenger", at = @At("HEAD"))
    private void cyberpunk$pushPassengerTick(Entity parent, Entity passenger, CallbackInfo ci) {
        TemporalHooks.pushTickingEntity(passenger);
    }

    @Inject(method = "tickPassenger", at = @At("TAIL"))
    private void cyberpunk$popPassengerTick(Entity parent, Entity passenger, CallbackInfo ci) {
        TemporalHooks.popTickingEntity(passenger);
    }

    /**
     * Replaces the addParticle call inside doAnimateTick: particles whose position fails
     * shouldSpawnAt are dropped, and the rest spawn with unchanged arguments.
     */
    @Redirect(
        method = "doAnimateTick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"
        )
    )
    private void cyberpunk$gateAmbientParticleSpawn(ClientLevel level, ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
        if (TemporalClientHooks.shouldSpawnAt(x, y, z, 24_832L)) {
            level.m_7106_(particle, x, y, z, xd, yd, zd);
        }
    }
}
