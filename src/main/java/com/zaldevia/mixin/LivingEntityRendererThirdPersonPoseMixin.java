package com.zaldevia.mixin;

import com.zaldevia.client.GorillaArmsVisiblePoseDriver;
import com.zaldevia.client.animation.ArmAxisGizmoClient;
import com.zaldevia.client.animation.CyberAnimationFirstPersonPoseBridge;
import com.zaldevia.client.animation.bedrock.BedrockAnimApplier;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses a player's model in the world once the game has posed it: the Bedrock clip over the whole
 * body, the arm adjustments scoped to third person, then the gorilla grab or slam pose; and arms
 * the third-person arm-axis gizmo for this render. First-person hands are posed in
 * PlayerRendererGorillaArmsMixin, as renderHand calls setupAnim too.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererThirdPersonPoseMixin<T extends LivingEntity, M extends EntityModel<T>> {
    /**
     * The model that render draws, so the poses land on the same instance.
     */
    @Shadow
    protected M f_115290_;

    /**
     * Runs after setupAnim, because setupAnim sets the part rotations and would overwrite anything
     * set before it. It also runs before the model is drawn.
     */
    @Inject(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V",
                    shift = At.Shift.AFTER
            )
    )
    private void zaldevia$applyThirdPersonPoses(T entity, float yaw, float partialTick, PoseStack poseStack,
                                                MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // Only players with a PlayerModel are posed; other living entities render as vanilla.
        if (!(entity instanceof AbstractClientPlayer player) || !(f_115290_ instanceof PlayerModel<?> model)) {
            return;
        }
        // Order matters: each later step sees the pose left by the earlier ones and may overwrite
        // it, so the gorilla pose comes last.
        BedrockAnimApplier.applyToFullModel(player, model, partialTick);
        CyberAnimationFirstPersonPoseBridge.applyThirdPersonArms(player, model);
        if (GorillaArmsVisiblePoseDriver.shouldApply(player)) {
            // The age in ticks the game hands setupAnim: tick count plus the partial tick.
            GorillaArmsVisiblePoseDriver.apply(player, model, player.f_19797_ + partialTick);
        }
        // Armed after the final pose is set, so the gizmo drawn from translateAndRotate matches
        // the arm as rendered.
        ArmAxisGizmoClient.beginThirdPersonArmGizmo(player, model, buffer);
    }
}
