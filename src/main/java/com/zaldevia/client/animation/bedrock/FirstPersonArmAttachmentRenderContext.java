/*
 * Carries one arm's render inputs to FirstPersonArmAttachmentRenderer implementations and offers
 * lookups into the captured PoseSnapshot. Every matrix accessor returns null when pose is null, so
 * renderers have to cope with a missing snapshot. carrierPose reads
 * FirstPersonArmCarrierPoseContext rather than this record, and it returns a value only when that
 * thread-local frame was set for this same player and arm.
 */
package com.zaldevia.client.animation.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;

public record FirstPersonArmAttachmentRenderContext(
    AbstractClientPlayer player,
    HumanoidArm arm,
    PoseStack poseStack,
    MultiBufferSource buffer,
    int packedLight,
    int packedOverlay,
    float partialTick,
    FirstPersonTestGeoRig.PoseSnapshot pose
) {

    public Matrix4f armMatrix() {
        return pose == null ? null : pose.matrixForArm(arm);
    }

    public Matrix4f armAnimationDelta() {
        return pose == null ? null : pose.localAnimationDeltaForArm(arm);
    }

    public FirstPersonTestGeoRig.FirstPersonArmCarrierPose carrierPose() {
        return FirstPersonArmCarrierPoseContext.carrierPoseFor(player, arm);
    }

    /**
     * Lookups by fixed bone names; they return whatever matrixForBone gives for that name,
     * whichever arm this context is for.
     */
    public Matrix4f rightArmMatrix() {
        return boneMatrix("rightArm");
    }

    public Matrix4f leftArmMatrix() {
        return boneMatrix("leftArm");
    }

    public Matrix4f rightItemMatrix() {
        return boneMatrix("rightItem");
    }

    public Matrix4f leftItemMatrix() {
        return boneMatrix("leftItem");
    }

    public Matrix4f boneMatrix(String boneName) {
        return pose == null ? null : pose.matrixForBone(boneName);
    }

    public Matrix4f boneAnimationDelta(String boneName) {
        return pose == null ? null : pose.localAnimationDeltaForBone(boneName);
    }
}
