/*
 * Holds at most one carrier pose frame per thread for the first-person arm being rendered, and
 * FirstPersonArmAttachmentRenderContext.carrierPose reads it back. A caller sets it before
 * rendering and clears it afterwards. Calling set with any null argument clears the frame rather
 * than storing a partial one.
 */
package com.zaldevia.client.animation.bedrock;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;

public final class FirstPersonArmCarrierPoseContext {

    public record Frame(
        AbstractClientPlayer player,
        HumanoidArm arm,
        FirstPersonTestGeoRig.PoseSnapshot poseSnapshot,
        FirstPersonTestGeoRig.FirstPersonArmCarrierPose carrierPose
    ) {
    }

    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    private FirstPersonArmCarrierPoseContext() {
    }

    public static void set(
        AbstractClientPlayer player,
        HumanoidArm arm,
        FirstPersonTestGeoRig.PoseSnapshot poseSnapshot,
        FirstPersonTestGeoRig.FirstPersonArmCarrierPose carrierPose
    ) {
        if (player != null && arm != null && poseSnapshot != null && carrierPose != null) {
            CURRENT.set(new Frame(player, arm, poseSnapshot, carrierPose));
        } else {
            clear();
        }
    }

    public static Frame peek() {
        return CURRENT.get();
    }

    public static FirstPersonTestGeoRig.FirstPersonArmCarrierPose carrierPoseFor(
        AbstractClientPlayer player,
        HumanoidArm arm
    ) {
        Frame frame = CURRENT.get();
        // The player is compared by identity and the arm by value, so a frame left over from
        // another player or the other arm yields null instead of a mismatched pose.
        if (frame == null || frame.player() != player || frame.arm() != arm) {
            return null;
        }
        return frame.carrierPose();
    }

    public static void clear() {
        CURRENT.remove();
    }
}
