/*
 * Overrides the list of hidden body parts that Palladium's pack render layers compute. When
 * CyberwarePaintClientState.shouldRevealHiddenBodyParts holds for the entity, getHiddenBodyParts
 * returns an empty list; otherwise the computed list is returned untouched.
 */
package com.zaldevia.mixin.palladium;

import com.zaldevia.client.painting.CyberwarePaintClientState;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.entity.BodyPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.threetag.palladium.client.renderer.renderlayer.AbstractPackRenderLayer", remap = false)
public abstract class PalladiumHiddenBodyPartPaintMixin {
    @Inject(method = "getHiddenBodyParts", at = @At("RETURN"), cancellable = true, remap = false)
    private void cyberpunk$revealBodyWhenCyberwareHidden(LivingEntity entity, CallbackInfoReturnable<List<BodyPart>> cir) {
        if (CyberwarePaintClientState.shouldRevealHiddenBodyParts(entity)) {
            // The computed list is discarded entirely rather than filtered, and List.of() gives an
            // immutable empty list in its place.
            cir.setReturnValue(List.of());
        }
    }
}
