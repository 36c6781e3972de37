/*
 * Lets a caller draw a player model with only its head and hat showing. The expected order is as
 * follows. captureVisibility records all twelve part flags, and applyHeadOnlyVisibility hides the
 * other parts. The model is then drawn, for example with renderBaseHead. restoreVisibility writes
 * the recorded flags back so the normal player render is not left with hidden limbs. The snapshot
 * record is filled by position, so its constructor order must match the accessors that
 * restoreVisibility reads.
 */
package com.zaldevia.client.cyberpsychosis;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-only render helpers for constrained head-only player overlays.
 */
public final class CyberpsychosisPlayerHeadRenderUtil {

    private CyberpsychosisPlayerHeadRenderUtil() {}

    /**
     * The arguments follow the record's component order: body, jacket, arms, sleeves, legs and
     * pants (left before right), then head and hat.
     */
    public static VisibilitySnapshot captureVisibility(PlayerModel<?> model) {
        return new VisibilitySnapshot(
                model.f_102810_.f_104207_,
                model.f_103378_.f_104207_,
                model.f_102812_.f_104207_,
                model.f_102811_.f_104207_,
                model.f_103374_.f_104207_,
                model.f_103375_.f_104207_,
                model.f_102814_.f_104207_,
                model.f_102813_.f_104207_,
                model.f_103376_.f_104207_,
                model.f_103377_.f_104207_,
                model.f_102808_.f_104207_,
                model.f_102809_.f_104207_);
    }

    /**
     * Only the snapshot's hat flag is read here; the model is changed in place and stays head-only
     * until restoreVisibility is called with the same snapshot.
     */
    public static void applyHeadOnlyVisibility(PlayerModel<?> model, VisibilitySnapshot snapshot) {
        model.f_102810_.f_104207_ = false;
        model.f_103378_.f_104207_ = false;
        model.f_102812_.f_104207_ = false;
        model.f_102811_.f_104207_ = false;
        model.f_103374_.f_104207_ = false;
        model.f_103375_.f_104207_ = false;
        model.f_102814_.f_104207_ = false;
        model.f_102813_.f_104207_ = false;
        model.f_103376_.f_104207_ = false;
        model.f_103377_.f_104207_ = false;

        // The head is always shown; the hat layer keeps its captured visibility.
        model.f_102808_.f_104207_ = true;
        model.f_102809_.f_104207_ = snapshot.hatVisible();
    }

    public static void restoreVisibility(PlayerModel<?> model, VisibilitySnapshot snapshot) {
        model.f_102810_.f_104207_ = snapshot.bodyVisible();
        model.f_103378_.f_104207_ = snapshot.jacketVisible();
        model.f_102812_.f_104207_ = snapshot.leftArmVisible();
        model.f_102811_.f_104207_ = snapshot.rightArmVisible();
        model.f_103374_.f_104207_ = snapshot.leftSleeveVisible();
        model.f_103375_.f_104207_ = snapshot.rightSleeveVisible();
        model.f_102814_.f_104207_ = snapshot.leftLegVisible();
        model.f_102813_.f_104207_ = snapshot.rightLegVisible();
        model.f_103376_.f_104207_ = snapshot.leftPantsVisible();
        model.f_103377_.f_104207_ = snapshot.rightPantsVisible();
        // The head flag is restored as well, because applyHeadOnlyVisibility forced it on even if
        // it had been hidden.
        model.f_102808_.f_104207_ = snapshot.headVisible();
        model.f_102809_.f_104207_ = snapshot.hatVisible();
    }

    public static void renderBaseHead(
            PlayerModel<AbstractClientPlayer> model,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player) {
        // The render type is built by the model from the player's own texture, and the buffer
        // supplies the matching vertex consumer, so only the parts left visible at this moment are
        // drawn.
        ResourceLocation texture = player.m_108560_();
        RenderType renderType = model.m_103119_(texture);
        VertexConsumer consumer = buffer.m_6299_(renderType);
        model.m_7695_(
                poseStack,
                consumer,
                packedLight,
                LivingEntityRenderer.m_115338_(player, 0.0F),
                1.0F,
                1.0F,
                1.0F,
                1.0F);
    }

    /**
     * Holds the captured flags for the twelve player model parts, in the order that
     * captureVisibility fills them.
     */
    public record VisibilitySnapshot(
            boolean bodyVisible,
            boolean jacketVisible,
            boolean leftArmVisible,
            boolean rightArmVisible,
            boolean leftSleeveVisible,
            boolean rightSleeveVisible,
            boolean leftLegVisible,
            boolean rightLegVisible,
            boolean leftPantsVisible,
            boolean rightPantsVisible,
            boolean headVisible,
            boolean hatVisible) {}
}
