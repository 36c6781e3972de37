/*
 * Reads the synced pose adjustment for a player, applies it to arm model parts, and reports which
 * arms its visibility mode forces on. Without synced state the mode falls back to AUTO and no part
 * is changed. The first- and third-person entry points share applyToPart and differ only in which
 * scope flag must be set.
 */
package com.zaldevia.client.animation;

import com.zaldevia.animation.AnimationPoseAdjustment;
import com.zaldevia.animation.ArmPoseAdjustment;
import com.zaldevia.animation.ArmVisibilityMode;
import com.zaldevia.animation.PoseAdjustmentScope;

import java.util.function.Predicate;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Applies animation-specific arm visibility behavior and arm pose adjustments.
 */
public final class CyberAnimationFirstPersonPoseBridge {
    private CyberAnimationFirstPersonPoseBridge() {
    }

    public static ArmVisibilityMode visibilityMode(AbstractClientPlayer player) {
        return CyberAnimationClientState.get(player)
                .map(state -> state.adjustment().visibilityMode())
                .orElse(ArmVisibilityMode.AUTO);
    }

    public static boolean shouldForceArm(AbstractClientPlayer player, HumanoidArm arm) {
        ArmVisibilityMode mode = visibilityMode(player);
        // LEFT checks forcesLeft; any other arm value checks forcesRight.
        return arm == HumanoidArm.LEFT ? mode.forcesLeft() : mode.forcesRight();
    }

    public static void applyFirstPersonArm(AbstractClientPlayer player, ModelPart part) {
        applyToPart(player, part, PoseAdjustmentScope::affectsFirstPerson);
    }

    public static void applyThirdPersonArms(AbstractClientPlayer player, PlayerModel<?> model) {
        if (model == null) {
            return;
        }
        // Four model parts each receive the third-person adjustment, and each picks left or right
        // values by the sign of its own f_104200_.
        applyToPart(player, model.f_102812_, PoseAdjustmentScope::affectsThirdPerson);
        applyToPart(player, model.f_103374_, PoseAdjustmentScope::affectsThirdPerson);
        applyToPart(player, model.f_102811_, PoseAdjustmentScope::affectsThirdPerson);
        applyToPart(player, model.f_103375_, PoseAdjustmentScope::affectsThirdPerson);
    }

    private static void applyToPart(
            AbstractClientPlayer player,
            ModelPart part,
            Predicate<PoseAdjustmentScope> scopeCheck
    ) {
        if (player == null || part == null) {
            return;
        }

        AnimationPoseAdjustment full = CyberAnimationClientState.get(player)
                .map(CyberAnimationClientState.ClientAnimationState::adjustment)
                .filter(adj -> scopeCheck.test(adj.poseScope()))
                .orElse(null);
        if (full == null) {
            return;
        }

        // A part with a negative f_104200_ takes the rightArm values; zero or positive takes
        // leftArm.
        boolean modelRightArm = part.f_104200_ < 0.0F;
        ArmPoseAdjustment adjustment = modelRightArm ? full.rightArm() : full.leftArm();
        // An all-zero adjustment leaves the part untouched.
        if (adjustment.isZero()) {
            return;
        }

        // Offsets are added as they are; rotations are in degrees and converted to radians, so 90
        // adds about 1.5708. Everything adds to the part's current values, so applying twice to
        // the same part without a reset doubles the change.
        part.f_104200_ += (float) adjustment.offsetX();
        part.f_104201_ += (float) adjustment.offsetY();
        part.f_104202_ += (float) adjustment.offsetZ();
        part.f_104203_ += (float) adjustment.rotationX() * ((float) Math.PI / 180.0F);
        part.f_104204_ += (float) adjustment.rotationY() * ((float) Math.PI / 180.0F);
        part.f_104205_ += (float) adjustment.rotationZ() * ((float) Math.PI / 180.0F);
    }
}
