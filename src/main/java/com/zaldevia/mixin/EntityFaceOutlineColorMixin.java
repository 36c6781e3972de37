/*
 * Lets client face-cyberware code replace the colour that Entity.getTeamColor returns, one entity
 * at a time.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.FaceCyberwareClient;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityFaceOutlineColorMixin {
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$overrideLocalFaceOutlineColor(CallbackInfoReturnable<Integer> cir) {
        int color = FaceCyberwareClient.getForcedEntityOutlineColor((Entity) (Object) this);
        // -1 means no override, so vanilla runs. Any other value becomes the return value at HEAD
        // and cancels the rest of the method.
        if (color != -1) {
            cir.setReturnValue(color);
        }
    }
}
