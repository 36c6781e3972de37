/*
 * Draws a per-player tinted mask over one part of the player model while players are rendered. The
 * layer callback only passes its parent's model to the static renderOverlay, which can also be
 * called directly with any player model. renderOverlay draws nothing unless every check passes, in
 * this order: the player has an installed face profile, the client cache holds an overlay profile
 * that is both enabled and frontalOnly, the model's f_102808_ part exists with f_104207_ set, and
 * FaceOverlayTextureCache returns a texture. Only then does it draw that part with the mask
 * texture and the palette color.
 */
package com.zaldevia.client;

import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.face.overlay.FaceOverlayClientCache;
import com.zaldevia.face.overlay.FaceOverlayPalette;
import com.zaldevia.face.overlay.FaceOverlayProfile;
import com.zaldevia.face.overlay.FaceOverlayStateResolver;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class FaceOverlayRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Multiplier applied on top of the palette alpha, so a palette color with alpha 255 is drawn
     * at 0.62 opacity.
     */
    private static final float NORMAL_OVERLAY_ALPHA_SCALE = 0.62F;

    public FaceOverlayRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Only the pose stack, buffer, light and player are used; all the animation arguments are
        // ignored, and the model comes from the parent renderer via m_117386_.
        renderOverlay(poseStack, buffer, packedLight, this.m_117386_(), player);
    }

    public static void renderOverlay(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            PlayerModel<AbstractClientPlayer> model,
            AbstractClientPlayer player
    ) {
        FaceCyberwareProfiles.FaceProfile implant = FaceOverlayStateResolver.resolveInstalledProfile(player);
        UUID playerId = player.m_20148_();
        // The player id is read before this check but is only used once the implant is known to
        // exist.
        if (implant == null) {
            return;
        }
        FaceOverlayProfile overlay = FaceOverlayClientCache.getRenderableProfile(playerId);
        if (overlay == null || !overlay.enabled || !overlay.frontalOnly) {
            return;
        }

        // The tint depends on whether FaceOverlayStateResolver reports the implant as active, so
        // the same implant can draw in different colors.
        FaceOverlayPalette.OverlayColor color = FaceOverlayPalette.resolveColor(
                implant,
                FaceOverlayStateResolver.isActive(player, implant)
        );
        if (model.f_102808_ == null || !model.f_102808_.f_104207_) {
            return;
        }

        // The texture cache is keyed by playerId and rebuilds only when the overlay profile's data
        // changes, so this is cheap on most frames.
        ResourceLocation texture = FaceOverlayTextureCache.getTexture(playerId, overlay);
        if (texture == null) {
            return;
        }
        // m_85836_ and m_85849_ bracket the draw as a pair, so an early return must never sit
        // between them.
        poseStack.m_85836_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(texture));
        // Each 0-255 channel is divided by 255 to get a 0-1 value. For color (255, 128, 0, 200)
        // this passes 1.0, about 0.502 and 0.0, and alpha becomes 200 / 255 * 0.62, about 0.486.
        model.f_102808_.m_104306_(
                poseStack,
                consumer,
                packedLight,
                OverlayTexture.f_118083_,
                color.red() / 255.0F,
                color.green() / 255.0F,
                color.blue() / 255.0F,
                (color.alpha() / 255.0F) * NORMAL_OVERLAY_ALPHA_SCALE
        );
        poseStack.m_85849_();
    }
}
