/*
 * Replaces the texture that Palladium's GeckoLib render layer passes to
 * RenderTypeFunction.createVertexConsumer inside renderArm. The replacement is the texture
 * CyberwarePaintClientState resolves for the player read from the Minecraft client instance.
 */
package com.zaldevia.mixin.palladium;

import com.zaldevia.client.painting.CyberwarePaintClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "net.threetag.palladium.compat.geckolib.renderlayer.GeckoRenderLayer", remap = false)
public abstract class PalladiumGeckoFirstPersonPaintTextureMixin {
    /**
     * index = 1 selects the ResourceLocation argument of createVertexConsumer; the buffer source
     * and the boolean pass through unchanged.
     */
    @ModifyArg(method = "renderArm",
            at = @At(value = "INVOKE", target = "Lnet/threetag/palladium/client/renderer/renderlayer/RenderTypeFunction;createVertexConsumer(Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/resources/ResourceLocation;Z)Lcom/mojang/blaze3d/vertex/VertexConsumer;"),
            index = 1,
            remap = false)
    private ResourceLocation cyberpunk$usePaintedCyberwareFirstPersonTexture(ResourceLocation original) {
        // The player is taken from the client instance at every call, not from the entity being
        // rendered, and resolveTexture also receives the original location.
        return CyberwarePaintClientState.resolveTexture(Minecraft.m_91087_().f_91074_, original);
    }
}
