/*
 * Reroutes getBuffer on a buffer source to whichever source RenderBufferOverrideContext reports as
 * active, so an override such as a tinted source receives geometry drawn through the normal
 * buffers. With no active override, the vanilla lookup runs.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.RenderBufferOverrideContext;
import com.zaldevia.client.afterimage.TintedMultiBufferSource;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiBufferSource.BufferSource.class)
public abstract class MultiBufferSourceAfterimageMixin {
    @Inject(method = "getBuffer", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$redirectThroughTinted(RenderType type, CallbackInfoReturnable<VertexConsumer> cir) {
        // While TintedMultiBufferSource is itself delegating into a buffer source, the call must
        // reach the vanilla lookup; otherwise it would be sent back to the override and recurse.
        if (TintedMultiBufferSource.isInsideDelegateGetBufferCall()) {
            return;
        }
        MultiBufferSource override = RenderBufferOverrideContext.resolveActiveBufferSource();
        // If the active override is this same instance, redirecting would call this method again
        // on it, so the vanilla lookup runs instead.
        if (override == (Object) this) {
            return;
        }
        if (override != null) {
            cir.setReturnValue(override.m_6299_(type));
        }
    }
}
