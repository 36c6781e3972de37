/*
 * Exposes the renderer's private layers list through a generated accessor, so other code can read
 * the list or modify it in place.
 */
package com.zaldevia.mixin;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererLayerAccessor<T extends LivingEntity, M extends EntityModel<T>> {
	@Accessor("layers")
	List<RenderLayer<T, M>> zaldevia$getLayers();
}
