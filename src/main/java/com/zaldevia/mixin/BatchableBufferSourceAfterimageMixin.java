/*
 * Sends buffer requests made to a batching buffer source class to whatever MultiBufferSource
 * RenderBufferOverrideContext reports as active. @Pseudo lets the mixin apply only when that
 * target class exists.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.RenderBufferOverrideContext;
import com.zaldevia.client.afterimage.TintedMultiBufferSource;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.raphimc.immediatelyfast.feature.core.BatchableBufferSource")
public abstract class BatchableBufferSourceAfterimageMixin {
    /**
     * Keeps the original buffer when the tinted source is already delegating, or when the override
     * is missing or is this same source; the last case would otherwise call back into this hook
     * without end.
     */
    @Inject(method = "m_6299_", at = @At("HEAD"), cancellable = true, remap = false)
    private void cyberpunk$redirectThroughTinted(RenderType type, CallbackInfoReturnable<VertexConsumer> cir) {
        if (TintedMultiBufferSource.isInsideDelegateGetBufferCall()) {
            return; // Already delegated by the tinted source; don't redirect again
        }
        MultiBufferSource override = RenderBufferOverrideContext.resolveActiveBufferSource();
        if (override == (Object) this || override == null) {
            return;
        }
        cir.setReturnValue(override.m_6299_(type));
    }
}
