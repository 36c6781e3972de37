/*
 * Hooks ItemInHandRenderer for first-person arm rendering. Each renderPlayerArm call is wrapped in
 * per-arm context pushes and pops, with gorilla-arm sparks drawn at its end. Hand progress fields
 * are slowed under a local time scale. Two HEAD hooks on renderArmWithItem can draw an empty off
 * hand's arm or apply a gorilla-arms pose transform. The pose path calls m_85836_ at HEAD and
 * leaves the matching m_85849_ to the RETURN hook, which learns of it through the
 * cyberpunk$gorillaPosePushed field, so the two calls must stay paired for each renderArmWithItem
 * call.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.GorillaArmsClientState;
import com.zaldevia.client.animation.CyberAnimationFirstPersonPoseBridge;
import com.zaldevia.client.animation.bedrock.BedrockFirstPersonHandMatrixContext;
import com.zaldevia.client.animation.bedrock.FirstPersonArmCarrierPoseContext;
import com.zaldevia.client.animation.bedrock.FirstPersonArmModelPartStateContext;
import com.zaldevia.client.animation.bedrock.FirstPersonTestGeoRig;
import com.zaldevia.client.effect.GorillaArmsElectricSparksRenderLayer;
import com.zaldevia.sandevistan.TemporalClientHooks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererTemporalMixin {
    /**
     * Codes compared with GorillaArmsClientState values in
     * cyberpunk$shouldApplyGorillaFirstPersonPose.
     */
    @Unique
    private static final int CYBERPUNK$GORILLA_STATE_ACTIVE = 2;
    @Unique
    private static final int CYBERPUNK$GORILLA_STATE_GRABBING = 3;
    @Unique
    private static final int CYBERPUNK$GORILLA_MOVE_SLAM = 2;
    @Unique
    private static final int CYBERPUNK$GORILLA_MOVE_SLAM_RECOVER = 7;
    /**
     * Shadowed target fields, rewritten by cyberpunk$slowHandProgress in two pairs: f_109302_ with
     * f_109303_, and f_109304_ with f_109305_.
     */
    @Shadow
    private float f_109302_;
    @Shadow
    private float f_109303_;
    @Shadow
    private float f_109304_;
    @Shadow
    private float f_109305_;

    @Inject(
            method = "renderPlayerArm(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IFFLnet/minecraft/world/entity/HumanoidArm;)V",
            at = @At("HEAD")
    )
    private void zaldevia$bedrockHandMatrixPush(
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int combinedLight,
            final float equippedProgress,
            final float swingProgress,
            final HumanoidArm arm,
            final CallbackInfo ci) {
        // Pushed at HEAD and popped at RETURN, so code that renders during this call can read this
        // arm's progress values and side.
        BedrockFirstPersonHandMatrixContext.push(equippedProgress, swingProgress, arm);
        FirstPersonArmModelPartStateContext.pushFrame();
    }

    @Inject(
            method = "renderPlayerArm(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IFFLnet/minecraft/world/entity/HumanoidArm;)V",
            at = @At("RETURN")
    )
    private void zaldevia$bedrockHandMatrixPop(
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int combinedLight,
            final float equippedProgress,
            final float swingProgress,
            final HumanoidArm arm,
            final CallbackInfo ci) {
        // Sparks are drawn before anything is popped, so they still see this call's contexts. The
        // pops then run in reverse push order.
        zaldevia$renderFirstPersonGorillaElectricSparks(poseStack, buffer, arm);
        FirstPersonArmModelPartStateContext.popAndRestore();
        FirstPersonArmCarrierPoseContext.clear();
        BedrockFirstPersonHandMatrixContext.pop();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void cyberpunk$slowHandProgress(final CallbackInfo ci) {
        // A scale of 1 or more leaves vanilla's values untouched.
        final double scale = TemporalClientHooks.getLocalEffectiveSpeedScale();
        if (scale >= 1.0D) {
            return;
        }

        // Pull the new hand heights back toward the previous tick's values by the local time scale.
        this.f_109302_ = this.f_109303_ + (this.f_109302_ - this.f_109303_) * (float) scale;
        this.f_109304_ = this.f_109305_ + (this.f_109304_ - this.f_109305_) * (float) scale;
    }

    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$handleFirstPersonHandsRender(
            final float partialTick,
            final PoseStack poseStack,
            final MultiBufferSource.BufferSource bufferSource,
            final LocalPlayer player,
            final int combinedLight,
            final CallbackInfo ci) {
    }

    @Inject(method = "renderHandsWithItems", at = @At("RETURN"))
    private void cyberpunk$finishFirstPersonHandsCapture(
            final float partialTick,
            final PoseStack poseStack,
            final MultiBufferSource.BufferSource bufferSource,
            final LocalPlayer player,
            final int combinedLight,
            final CallbackInfo ci) {
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"))
    private void cyberpunk$forceVisibleOffHandArm(
            final AbstractClientPlayer player,
            final float partialTick,
            final float pitch,
            final InteractionHand hand,
            final float swingProgress,
            final ItemStack stack,
            final float equipProgress,
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int combinedLight,
            final CallbackInfo ci) {
        // Only the off hand, with m_41619_() true on its stack, a non-null player and m_20145_()
        // false, can get a forced arm.
        if (hand != InteractionHand.OFF_HAND || !stack.m_41619_() || player == null || player.m_20145_()) {
            return;
        }

        final HumanoidArm offArm = player.m_5737_().m_20828_();
        // One of the two pose sources asking for this arm is enough.
        if (!CyberAnimationFirstPersonPoseBridge.shouldForceArm(player, offArm)
                && !FirstPersonTestGeoRig.shouldForceArm(player, offArm)) {
            return;
        }

        // This invoked call also passes through the renderPlayerArm HEAD and RETURN hooks above,
        // so it gets the same contexts and sparks. The cast works because the invoker mixin
        // targets the same class. m_85836_ and m_85849_ stay paired around it.
        poseStack.m_85836_();
        ((ItemInHandRendererAccessor) this).cyberpunk$renderPlayerArm(
                poseStack,
                buffer,
                combinedLight,
                equipProgress,
                swingProgress,
                offArm);
        poseStack.m_85849_();
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"))
    private void cyberpunk$applyFirstPersonGorillaPose(
            final AbstractClientPlayer player,
            final float partialTick,
            final float pitch,
            final InteractionHand hand,
            final float swingProgress,
            final ItemStack stack,
            final float equipProgress,
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int combinedLight,
            final CallbackInfo ci) {
        // Returning before m_85836_ leaves the flag false, so the RETURN hook does nothing.
        if (!cyberpunk$shouldApplyGorillaFirstPersonPose(player)) {
            return;
        }

        poseStack.m_85836_();
        // Tells the RETURN hook that it owes the matching m_85849_. It is set on both the grabbing
        // path and the active path.
        this.cyberpunk$gorillaPosePushed = true;
        final int state = GorillaArmsClientState.getState(player);
        // side is +1 when the right arm is drawn: MAIN_HAND with m_5737_() RIGHT, or OFF_HAND with
        // it LEFT. The other two cases give -1, which mirrors the sideways offset and the second
        // and third rotations.
        final boolean rightArm = (hand == InteractionHand.MAIN_HAND) == (player.m_5737_() == HumanoidArm.RIGHT);
        final float side = rightArm ? 1.0F : -1.0F;
        // Grabbing uses a fixed pose and returns early, skipping surge.
        if (state == CYBERPUNK$GORILLA_STATE_GRABBING) {
            poseStack.m_85837_(-0.16D * side, -0.10D, -0.20D);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-18.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(9.0F * side));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(34.0F * side));
            return;
        }

        // surge is m_14031_ of (f_19797_ + partialTick) / 5, times 5, and it shifts only the first
        // rotation. Example: f_19797_ 10 and partialTick 0 give an argument of 2.0. Adding
        // partialTick moves the argument between ticks.
        final float surge = Mth.m_14031_((player.f_19797_ + partialTick) / 5.0F) * 5.0F;
        poseStack.m_85837_(-0.05D * side, -0.24D, -0.27D);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-74.0F + surge));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(7.0F * side));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(8.0F * side));
    }

    @Inject(method = "renderArmWithItem", at = @At("RETURN"))
    private void cyberpunk$restoreFirstPersonGorillaPose(
            final AbstractClientPlayer player,
            final float partialTick,
            final float pitch,
            final InteractionHand hand,
            final float swingProgress,
            final ItemStack stack,
            final float equipProgress,
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int combinedLight,
            final CallbackInfo ci) {
        // Runs after every renderArmWithItem call but acts only when this call's HEAD hook set the
        // flag. Clearing it stops a later call from issuing an extra m_85849_.
        if (!this.cyberpunk$gorillaPosePushed) {
            return;
        }

        this.cyberpunk$gorillaPosePushed = false;
        poseStack.m_85849_();
    }

    /**
     * Instance state shared by the HEAD and RETURN hooks of one renderArmWithItem call, so those
     * calls must not overlap on one renderer.
     */
    @Unique
    private boolean cyberpunk$gorillaPosePushed;

    @Unique
    private static boolean cyberpunk$shouldApplyGorillaFirstPersonPose(final AbstractClientPlayer player) {
        // A null player gets no pose. When FirstPersonTestGeoRig replaces vanilla arms, this pose
        // is skipped.
        if (player == null) {
            return false;
        }
        if (FirstPersonTestGeoRig.shouldReplaceVanillaArms(player)) {
            return false;
        }

        // Grabbing always gets the pose. The active state gets it only during the slam or
        // slam-recover move, and any other state gets none.
        final int state = GorillaArmsClientState.getState(player);
        if (state == CYBERPUNK$GORILLA_STATE_GRABBING) {
            return true;
        }
        if (state != CYBERPUNK$GORILLA_STATE_ACTIVE) {
            return false;
        }

        final int move = GorillaArmsClientState.getMove(player);
        return move == CYBERPUNK$GORILLA_MOVE_SLAM
                || move == CYBERPUNK$GORILLA_MOVE_SLAM_RECOVER;
    }

    @Unique
    private static void zaldevia$renderFirstPersonGorillaElectricSparks(
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final HumanoidArm arm) {
        // Uses the client's local player, not the arm's caller. With no player, or a renderer that
        // is not a PlayerRenderer, no sparks are drawn.
        final Minecraft minecraft = Minecraft.m_91087_();
        final LocalPlayer localPlayer = minecraft.f_91074_;
        if (localPlayer == null) {
            return;
        }
        final AbstractClientPlayer player = localPlayer;
        if (!(minecraft.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) {
            return;
        }

        // LEFT selects the model's f_102812_ and any other arm selects f_102811_. The final
        // argument is minecraft.m_91296_().
        final ModelPart rendererArm = arm == HumanoidArm.LEFT
                ? renderer.m_7200_().f_102812_
                : renderer.m_7200_().f_102811_;
        GorillaArmsElectricSparksRenderLayer.renderFirstPersonArm(
                player,
                arm,
                rendererArm,
                poseStack,
                buffer,
                minecraft.m_91296_());
    }
}
