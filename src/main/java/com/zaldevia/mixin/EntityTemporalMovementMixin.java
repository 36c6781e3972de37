/*
 * Passes entity movement vectors through TemporalHooks so time-scaling code can rewrite them
 * before vanilla uses them.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
public abstract class EntityTemporalMovementMixin {
    /**
     * Replaces move's Vec3 argument at HEAD, so the whole body of move works with the scaled
     * vector.
     */
    @ModifyVariable(
            method = "move",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Vec3 cyberpunk$scaleMoveVector(final Vec3 movement) {
        return TemporalHooks.scaleMoveVector((Entity) (Object) this, movement);
    }

    /**
     * The full descriptor selects only the setDeltaMovement overload that takes a single Vec3.
     */
    @ModifyVariable(
            method = "setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Vec3 cyberpunk$scaleContinuousDeltaMovement(final Vec3 movement) {
        return TemporalHooks.scaleLivingContinuousVelocityTarget((Entity) (Object) this, movement);
    }
}
