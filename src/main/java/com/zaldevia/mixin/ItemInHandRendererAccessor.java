/*
 * Exposes ItemInHandRenderer.renderPlayerArm through an invoker. ItemInHandRendererTemporalMixin
 * casts itself to this interface to draw an extra arm.
 */
package com.zaldevia.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ItemInHandRenderer.class)
public interface ItemInHandRendererAccessor {
    /**
     * Parameter types and order must match the target method exactly.
     */
    @Invoker("renderPlayerArm")
    void cyberpunk$renderPlayerArm(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            float equippedProgress,
            float swingProgress,
            HumanoidArm arm);
}
