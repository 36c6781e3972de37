// Stand-in for the host's net.minecraft.client.renderer.entity.layers.BeeStingerLayer, not the real class.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;

/**
 * This layer draws nothing, unlike the host's layer, which renders stingers stuck in the body.
 */
public class BeeStingerLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    public BeeStingerLayer(RenderLayerParent<T, M> parent) { super(parent); }

    @Override public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount,
                                  float partialTick, float ageInTicks, float netHeadYaw, float headPitch) { }
}
