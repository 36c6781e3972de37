/*
 * Drives the first-person arm in PlayerRenderer.renderHand through a chain of injections that
 * share three per-renderer fields. At HEAD the per-hand flags and the cached pose snapshot are
 * cleared. After setupAnim, the arm and sleeve state is saved and the vanilla skin suppressed when
 * the test geo rig forces this arm or the player shows gorilla arms. After the first two xRot
 * writes, the arm and then the sleeve get either the rig's animation delta plus a carrier context,
 * or the Bedrock animation, the cyber bridge and the gorilla pose in that order. Just before the
 * first ModelPart.render, a gizmo is begun and the rig drawn once; at RETURN the gizmo is
 * cancelled and the restore flag cleared.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.GorillaArmsClientState;
import com.zaldevia.client.animation.ArmAxisGizmoClient;
import com.zaldevia.client.animation.CyberAnimationFirstPersonPoseBridge;
import com.zaldevia.client.animation.bedrock.BedrockAnimApplier;
import com.zaldevia.client.animation.bedrock.BedrockFirstPersonHandMatrixContext;
import com.zaldevia.client.animation.bedrock.FirstPersonArmCarrierPoseContext;
import com.zaldevia.client.animation.bedrock.FirstPersonArmModelPartStateContext;
import com.zaldevia.client.animation.bedrock.FirstPersonArmVanillaTransforms;
import com.zaldevia.client.animation.bedrock.FirstPersonTestGeoRig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerRenderer.class, priority = 900)
public abstract class PlayerRendererGorillaArmsMixin {
    /**
     * Compared against GorillaArmsClientState.getState; grabbing always poses the arm, while the
     * active state poses it only for the slam moves below.
     */
    @Unique
    private static final int cyberpunk$GORILLA_STATE_ACTIVE = 2;
    @Unique
    private static final int cyberpunk$GORILLA_STATE_GRABBING = 3;
    /**
     * Move codes compared against GorillaArmsClientState.getMove, and only while the state is
     * active.
     */
    @Unique
    private static final int cyberpunk$GORILLA_MOVE_SLAM = 2;
    @Unique
    private static final int cyberpunk$GORILLA_MOVE_SLAM_RECOVER = 7;

    /**
     * True once this hand's arm state was saved and its skin suppressed; cleared at both HEAD and
     * RETURN.
     */
    @Unique
    private boolean cyberpunk$restoreFirstPersonArm;
    /**
     * Keeps the rig render to once per renderHand call; reset at HEAD.
     */
    @Unique
    private boolean zaldevia$testGeoRenderedThisHand;
    /**
     * Evaluated lazily on first request in a renderHand call and then shared by the arm hook, the
     * sleeve hook and the rig render, so all three use one pose.
     */
    @Unique
    private FirstPersonTestGeoRig.PoseSnapshot zaldevia$firstPersonPoseSnapshot;

    /**
     * The fields are per renderer instance and renderHand runs once per arm, so clearing them here
     * stops one hand's snapshot or flags leaking into the next.
     */
    @Inject(method = "renderHand", at = @At("HEAD"))
    private void zaldevia$resetPerHandGates(PoseStack poseStack, MultiBufferSource buffer, int combinedLight,
                                              AbstractClientPlayer player, ModelPart rendererArm, ModelPart rendererArmWear,
                                              CallbackInfo ci) {
        zaldevia$testGeoRenderedThisHand = false;
        zaldevia$firstPersonPoseSnapshot = null;
        cyberpunk$restoreFirstPersonArm = false;
    }

    /**
     * After setupAnim, hides the vanilla arm skin when the test geo rig or a visible gorilla arm takes over.
     */
    @Inject(
            method = "renderHand",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/PlayerModel;setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
                    shift = At.Shift.AFTER
            )
    )
    private void cyberpunk$hideVanillaFirstPersonArm(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            AbstractClientPlayer player,
            ModelPart rendererArm,
            ModelPart rendererArmWear,
            CallbackInfo ci
    ) {
        // A hand frame, when present, names the arm; otherwise the sign of rendererArm.f_104200_
        // decides, below zero meaning RIGHT and zero or above meaning LEFT.
        BedrockFirstPersonHandMatrixContext.Frame frame = BedrockFirstPersonHandMatrixContext.peek();
        HumanoidArm renderedArm = frame == null
                ? (rendererArm.f_104200_ < 0.0F ? HumanoidArm.RIGHT : HumanoidArm.LEFT)
                : frame.arm();
        // The rig check comes first, so when it forces this arm the gorilla check is never
        // reached; both branches save state before suppressing so the flag reflects a real save.
        if (FirstPersonTestGeoRig.shouldForceArm(player, renderedArm)) {
            zaldevia$saveFirstPersonArmState(rendererArm, rendererArmWear);
            cyberpunk$restoreFirstPersonArm = true;
            zaldevia$suppressVanillaArmSkin(rendererArm, rendererArmWear);
            return;
        }
        // With neither the rig nor visible gorilla arms, the vanilla arm is left untouched and the
        // restore flag stays false.
        if (!zaldevia$hasVisibleGorilla(player)) {
            return;
        }
        zaldevia$saveFirstPersonArmState(rendererArm, rendererArmWear);
        cyberpunk$restoreFirstPersonArm = true;
        zaldevia$suppressVanillaArmSkin(rendererArm, rendererArmWear);
    }

    /**
     * Applies the first-person pose to the arm right after vanilla sets its pitch.
     */
    @Inject(
            method = "renderHand",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraft/client/model/geom/ModelPart;xRot:F",
                    ordinal = 0,
                    opcode = org.objectweb.asm.Opcodes.PUTFIELD,
                    shift = At.Shift.AFTER
            )
    )
    private void cyberpunk$applyFirstPersonPoseOnArm(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            AbstractClientPlayer player,
            ModelPart rendererArm,
            ModelPart rendererArmWear,
            CallbackInfo ci
    ) {
        float partialTick = Minecraft.m_91087_().m_91296_();
        BedrockFirstPersonHandMatrixContext.Frame frame = BedrockFirstPersonHandMatrixContext.peek();
        // Same arm choice as the suppress hook, through zaldevia$renderedArm.
        HumanoidArm renderedArm = frame == null ? zaldevia$renderedArm(rendererArm) : frame.arm();
        // Rig path: the cached snapshot's delta goes onto the arm, and the carrier context is set
        // with zero progress when no frame exists.
        if (FirstPersonTestGeoRig.shouldForceArm(player, renderedArm)) {
            FirstPersonTestGeoRig.PoseSnapshot snapshot = zaldevia$firstPersonPoseSnapshot(player, partialTick);
            FirstPersonTestGeoRig.applyLocalAnimationDeltaToPart(snapshot, renderedArm, rendererArm);
            zaldevia$setFirstPersonCarrierContext(player, renderedArm, snapshot, frame);
            return;
        }
        // Layers run in a fixed order, and the gorilla pose writes last, so for grab or slam its
        // values for f_104203_, f_104204_ and f_104205_ stand over the earlier steps.
        BedrockAnimApplier.applyToFirstPersonArm(player, rendererArm, partialTick);
        CyberAnimationFirstPersonPoseBridge.applyFirstPersonArm(player, rendererArm);
        if (zaldevia$hasVisibleGorilla(player)) {
            cyberpunk$applyGorillaFirstPersonArmPose(player, rendererArm);
        }
    }

    /**
     * Same steps as the arm hook, but after the second xRot write (ordinal 1) and applied to
     * rendererArmWear; the snapshot cached by the arm hook is reused.
     */
    @Inject(
            method = "renderHand",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraft/client/model/geom/ModelPart;xRot:F",
                    ordinal = 1,
                    opcode = org.objectweb.asm.Opcodes.PUTFIELD,
                    shift = At.Shift.AFTER
            )
    )
    private void cyberpunk$applyFirstPersonPoseOnArmWear(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            AbstractClientPlayer player,
            ModelPart rendererArm,
            ModelPart rendererArmWear,
            CallbackInfo ci
    ) {
        float partialTick = Minecraft.m_91087_().m_91296_();
        BedrockFirstPersonHandMatrixContext.Frame frame = BedrockFirstPersonHandMatrixContext.peek();
        HumanoidArm renderedArm = frame == null ? zaldevia$renderedArm(rendererArm) : frame.arm();
        if (FirstPersonTestGeoRig.shouldForceArm(player, renderedArm)) {
            FirstPersonTestGeoRig.PoseSnapshot snapshot = zaldevia$firstPersonPoseSnapshot(player, partialTick);
            FirstPersonTestGeoRig.applyLocalAnimationDeltaToPart(snapshot, renderedArm, rendererArmWear);
            zaldevia$setFirstPersonCarrierContext(player, renderedArm, snapshot, frame);
            return;
        }
        BedrockAnimApplier.applyToFirstPersonArm(player, rendererArmWear, partialTick);
        CyberAnimationFirstPersonPoseBridge.applyFirstPersonArm(player, rendererArmWear);
        if (zaldevia$hasVisibleGorilla(player)) {
            cyberpunk$applyGorillaFirstPersonArmPose(player, rendererArmWear);
        }
    }

    @Inject(method = "renderHand", at = @At("RETURN"))
    private void cyberpunk$restoreVanillaFirstPersonArm(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            AbstractClientPlayer player,
            ModelPart rendererArm,
            ModelPart rendererArmWear,
            CallbackInfo ci
    ) {
        // Cancelled on every return, whether or not anything was suppressed, so the gizmo begun
        // before the arm render never outlives this hand.
        ArmAxisGizmoClient.cancelFirstPersonArmGizmo();
        if (!cyberpunk$restoreFirstPersonArm) {
            return;
        }
        cyberpunk$restoreFirstPersonArm = false;
    }

    /**
     * Targets the same point as the rig render hook, just before the first ModelPart.render call
     * in renderHand.
     */
    @Inject(
            method = "renderHand",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/geom/ModelPart;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V",
                    ordinal = 0,
                    shift = At.Shift.BEFORE
            )
    )
    private void zaldevia$prepareArmAxisGizmoBeforeArmRender(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            AbstractClientPlayer player,
            ModelPart rendererArm,
            ModelPart rendererArmWear,
            CallbackInfo ci
    ) {
        ArmAxisGizmoClient.beginFirstPersonArmGizmo(player, rendererArm, buffer);
    }

    @Inject(
            method = "renderHand",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/geom/ModelPart;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V",
                    ordinal = 0,
                    shift = At.Shift.BEFORE
            )
    )
    private void zaldevia$renderTestGeoBeforeArmRender(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            AbstractClientPlayer player,
            ModelPart rendererArm,
            ModelPart rendererArmWear,
            CallbackInfo ci
    ) {
        // Guard so the rig is drawn at most once per renderHand call.
        if (zaldevia$testGeoRenderedThisHand) {
            return;
        }
        BedrockFirstPersonHandMatrixContext.Frame frame = BedrockFirstPersonHandMatrixContext.peek();
        // Unlike the pose hooks, this needs a frame, because the rig render takes equippedProgress
        // and swingProgress from it and has no fallback.
        if (frame == null || !FirstPersonTestGeoRig.shouldForceArm(player, frame.arm())) {
            return;
        }
        float partialTick = Minecraft.m_91087_().m_91296_();
        FirstPersonTestGeoRig.PoseSnapshot snapshot = zaldevia$firstPersonPoseSnapshot(player, partialTick);
        // With no snapshot, nothing is drawn and the flag stays false.
        if (snapshot == null) {
            return;
        }
        // Sets the carrier context from the frame's progress values right before the rig is drawn.
        FirstPersonArmCarrierPoseContext.set(
                player,
                frame.arm(),
                snapshot,
                FirstPersonTestGeoRig.carrierPoseFor(
                        snapshot,
                        frame.arm(),
                        frame.equippedProgress(),
                        frame.swingProgress()
                )
        );
        zaldevia$testGeoRenderedThisHand = true;
        poseStack.m_85836_();
        // Undo the vanilla arm setup before rendering the rig for this hand.
        FirstPersonArmVanillaTransforms.applyInverseVanillaArmSetupThenPull(
                poseStack,
                frame.equippedProgress(),
                frame.swingProgress(),
                frame.arm(),
                0.42F
        );
        try {
            FirstPersonTestGeoRig.renderForArm(
                    snapshot,
                    frame.arm(),
                    poseStack,
                    buffer,
                    combinedLight,
                    OverlayTexture.f_118083_,
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F,
                    partialTick
            );
        } finally {
            // Sits in finally so the call pairing with m_85836_ runs even if renderForArm throws.
            poseStack.m_85849_();
        }
    }

    /**
     * Caches only a non-null result; if evaluatePose returns null, the next request in the same
     * hand evaluates again.
     */
    @Unique
    private FirstPersonTestGeoRig.PoseSnapshot zaldevia$firstPersonPoseSnapshot(AbstractClientPlayer player, float partialTick) {
        if (zaldevia$firstPersonPoseSnapshot == null) {
            zaldevia$firstPersonPoseSnapshot = FirstPersonTestGeoRig.evaluatePose(player, partialTick);
        }
        return zaldevia$firstPersonPoseSnapshot;
    }

    @Unique
    private void zaldevia$setFirstPersonCarrierContext(
            AbstractClientPlayer player,
            HumanoidArm renderedArm,
            FirstPersonTestGeoRig.PoseSnapshot snapshot,
            BedrockFirstPersonHandMatrixContext.Frame frame
    ) {
        // Without a frame, both progress values fall back to 0.
        float equippedProgress = frame == null ? 0.0F : frame.equippedProgress();
        float swingProgress = frame == null ? 0.0F : frame.swingProgress();
        FirstPersonTestGeoRig.FirstPersonArmCarrierPose carrierPose = FirstPersonTestGeoRig.carrierPoseFor(
                snapshot,
                renderedArm,
                equippedProgress,
                swingProgress
        );
        FirstPersonArmCarrierPoseContext.set(player, renderedArm, snapshot, carrierPose);
    }

    @Unique
    private void zaldevia$saveFirstPersonArmState(ModelPart rendererArm, ModelPart rendererArmWear) {
        // Both parts are saved before zaldevia$suppressVanillaArmSkin changes them.
        FirstPersonArmModelPartStateContext.save(rendererArm);
        FirstPersonArmModelPartStateContext.save(rendererArmWear);
    }

    @Unique
    private static void zaldevia$suppressVanillaArmSkin(ModelPart rendererArm, ModelPart rendererArmWear) {
        rendererArm.f_104207_ = true;
        rendererArmWear.f_104207_ = true;
        rendererArm.f_233556_ = true;
        rendererArmWear.f_233556_ = true;
    }

    @Unique
    private static HumanoidArm zaldevia$renderedArm(ModelPart rendererArm) {
        // Peeks the frame itself, so callers that already found it null see the same result and
        // fall through to the sign test.
        BedrockFirstPersonHandMatrixContext.Frame frame = BedrockFirstPersonHandMatrixContext.peek();
        if (frame != null) {
            return frame.arm();
        }
        return rendererArm.f_104200_ < 0.0F ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    }

    @Unique
    private static boolean zaldevia$hasVisibleGorilla(AbstractClientPlayer player) {
        return GorillaArmsClientState.hasVisibleGorilla(player);
    }

    @Unique
    private static void cyberpunk$applyGorillaFirstPersonArmPose(AbstractClientPlayer player, ModelPart rendererArm) {
        // Null player or part leaves the arm as it is.
        if (player == null || rendererArm == null) {
            return;
        }

        int state = GorillaArmsClientState.getState(player);
        int move = GorillaArmsClientState.getMove(player);
        boolean grabbing = state == cyberpunk$GORILLA_STATE_GRABBING;
        // Example: state 2 with move 7 counts as slamming; state 2 with any other move, or any
        // other state except 3, returns without changes.
        boolean slamming = state == cyberpunk$GORILLA_STATE_ACTIVE
                && (move == cyberpunk$GORILLA_MOVE_SLAM || move == cyberpunk$GORILLA_MOVE_SLAM_RECOVER);
        if (!grabbing && !slamming) {
            return;
        }

        // Mirrors f_105205_'s sign between arms: f_104200_ of -5 gives side 1 and a grab value of
        // 2.3212879, while 5 gives side -1 and -2.3212879.
        float side = rendererArm.f_104200_ < 0.0F ? 1.0F : -1.0F;
        // Grabbing returns before the surge is computed, so only the slam pose varies with
        // player.f_19797_.
        if (grabbing) {
            rendererArm.f_104203_ = -0.38397244F;
            rendererArm.f_104204_ = 0.0F;
            rendererArm.f_104205_ = 2.3212879F * side;
            return;
        }

        // The surge is recomputed on each call from player.f_19797_ and added to the fixed slam
        // value -2.5307274F.
        float surge = Mth.m_14031_(player.f_19797_ / 5.0F) * 0.0061086523F;
        rendererArm.f_104203_ = -2.5307274F + surge;
        rendererArm.f_104204_ = 0.0F;
        rendererArm.f_104205_ = (float) Math.PI / 15.0F * side;
    }
}
