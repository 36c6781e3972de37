// Stand-in for the host's net.threetag.palladium.client.renderer.renderlayer.LightningSparksRenderLayer, not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.client.renderer.DynamicColor;
import net.threetag.palladium.util.context.DataContext;

public class LightningSparksRenderLayer extends AbstractPackRenderLayer {
    /**
     * The constructor keeps none of its arguments and render draws nothing in this stub, unlike
     * Palladium, whose layer renders lightning sparks with these settings.
     */
    public LightningSparksRenderLayer(float frequency, int amount, DynamicColor coreColor, DynamicColor glowColor, float coreOpacity,
                                      float glowOpacity, float thickness, float normalTransparency, boolean glowOnly) {
    }

    public State getState(LivingEntity entity) {
        return new State();
    }

    public void render(DataContext context, PoseStack poseStack, MultiBufferSource bufferSource, EntityModel<Entity> parentModel, int packedLight,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    public static class State extends RenderLayerStates.State {
        public void tick(LivingEntity entity) {
        }
    }
}
