/*
 * Gates the Lionfish API animation handler per entity. Before updateAnimations runs, the temporal
 * hooks use this file's salt to decide whether the modded-mob subsystem ticks for that entity on
 * this call, and a refusal cancels the whole update.
 */
package com.zaldevia.mixin.lionfishapi;

import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.L_Ender.lionfishapi.server.animation.AnimationHandler", remap = false)
public abstract class AnimationHandlerTemporalMixin {
    private static final long CYBERPUNK$LIONFISH_ANIMATION_SALT = 6489472096138802252L;

    @Inject(
            method = "updateAnimations(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void cyberpunk$gateLionfishAnimationTick(Entity entity, CallbackInfo ci) {
        // Cancelling at the head skips the entire update, so the entity's animation state stays as
        // it was for that call.
        if (!TemporalHooks.shouldTickModdedMobSubsystem(entity, CYBERPUNK$LIONFISH_ANIMATION_SALT)) {
            ci.cancel();
        }
    }
}
