/*
 * Lets FaceCyberwareClient force the glowing outline on entities the game would not outline
 * itself. The check runs after the vanilla result is computed and only when that result is false,
 * so it can add outlines but never removes one.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.FaceCyberwareClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftFaceOutlineMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("RETURN"), cancellable = true)
    private void cyberpunk$forceLocalFaceOutline(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && FaceCyberwareClient.shouldForceEntityOutline(entity)) {
            cir.setReturnValue(true);
        }
    }
}
