package com.zaldevia.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the armor layer's private model lookup and piece rendering, so one slot can be drawn
 * again on demand.
 */
@Mixin(HumanoidArmorLayer.class)
public interface HumanoidArmorLayerAccessor<T extends LivingEntity, A extends HumanoidModel<T>> {
	/**
	 * Returns the model for a slot, which renderArmorPiece takes as its last argument.
	 */
	@Invoker("getArmorModel")
	A zaldevia$invokeGetArmorModel(EquipmentSlot slot);

	/**
	 * Draws one slot's armor with the caller's pose stack, buffer and light.
	 */
	@Invoker("renderArmorPiece")
	void zaldevia$invokeRenderArmorPiece(
			PoseStack poseStack,
			MultiBufferSource buffer,
			T entity,
			EquipmentSlot slot,
			int packedLight,
			A model);
}
