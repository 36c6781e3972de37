/*
 * Decides whether to override a player's humanoid model pose from the client-side gorilla-arms
 * state, and writes that pose. shouldApply and apply use the same rule: the grabbing state always
 * applies, and the active state applies only during the slam or slam-recover move. apply first
 * resets both arm offsets to their base values, then writes a Pose of body and arm rotations plus
 * arm offsets added to those bases. In the active state with any other move, only the reset
 * offsets are written.
 */
package com.zaldevia.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.player.Player;

public final class GorillaArmsVisiblePoseDriver {
    /**
     * State and move ids compared with GorillaArmsClientState values; 7 is the recover move that
     * the slam effect client also watches.
     */
    private static final int STATE_ACTIVE = 2;
    private static final int STATE_GRABBING = 3;
    private static final int MOVE_SLAM = 2;
    private static final int MOVE_SLAM_RECOVER = 7;

    /**
     * Base arm offsets; every PartPose offset is added to these.
     */
    private static final float RIGHT_ARM_BASE_X = -5.0F;
    private static final float LEFT_ARM_BASE_X = 5.0F;
    private static final float ARM_BASE_Y = 2.0F;
    private static final float ARM_BASE_Z = 0.0F;

    private GorillaArmsVisiblePoseDriver() {
    }

    public static boolean shouldApply(Player player) {
        if (player == null) {
            return false;
        }
        int state = GorillaArmsClientState.getState(player);
        if (state == STATE_GRABBING) {
            return true;
        }
        if (state != STATE_ACTIVE) {
            return false;
        }
        int move = GorillaArmsClientState.getMove(player);
        return move == MOVE_SLAM || move == MOVE_SLAM_RECOVER;
    }

    /**
     * Resetting first clears arm offsets left by an earlier grab pose, such as the ±1.25 shift,
     * while rotations are left as they are unless a pose is applied.
     */
    public static void apply(Player player, HumanoidModel<?> model, float ageInTicks) {
        if (player == null || model == null) {
            return;
        }

        int state = GorillaArmsClientState.getState(player);
        resetArms(model);

        if (state == STATE_GRABBING) {
            applyPose(model, grabPose());
            return;
        }

        if (state != STATE_ACTIVE) {
            return;
        }

        int move = GorillaArmsClientState.getMove(player);
        if (move == MOVE_SLAM || move == MOVE_SLAM_RECOVER) {
            applyPose(model, slamPose(ageInTicks));
        }
    }

    /**
     * Both arms tilt by -22 degrees on X and ±133 degrees on Z; their X offsets become -5 - 1.25 =
     * -6.25 for the right arm and 6.25 for the left.
     */
    private static Pose grabPose() {
        return new Pose(
                new PartPose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F),
                new PartPose(deg(-22.0F), 0.0F, deg(133.0F), -1.25F, 0.0F, 0.0F),
                new PartPose(deg(-22.0F), 0.0F, deg(-133.0F), 1.25F, 0.0F, 0.0F));
    }

    private static Pose slamPose(float ageInTicks) {
        // surge is added in degrees before deg(), so xRot swings between -145.35 and -144.65
        // degrees with a period of 10π, about 31.4 ticks.
        float surge = (float) Math.sin(ageInTicks / 5.0F) * 0.35F;
        return new Pose(
                new PartPose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F),
                new PartPose(deg(-145.0F + surge), 0.0F, deg(12.0F), 0.0F, 0.0F, 0.0F),
                new PartPose(deg(-145.0F + surge), 0.0F, deg(-12.0F), 0.0F, 0.0F, 0.0F));
    }

    /**
     * Arm rotations are absolute while arm offsets are base plus pose; only rotation is written
     * for the body.
     */
    private static void applyPose(HumanoidModel<?> model, Pose pose) {
        model.f_102810_.f_104203_ = pose.body.xRot;
        model.f_102810_.f_104204_ = pose.body.yRot;
        model.f_102810_.f_104205_ = pose.body.zRot;

        model.f_102811_.f_104203_ = pose.rightArm.xRot;
        model.f_102811_.f_104204_ = pose.rightArm.yRot;
        model.f_102811_.f_104205_ = pose.rightArm.zRot;
        model.f_102811_.f_104200_ = RIGHT_ARM_BASE_X + pose.rightArm.x;
        model.f_102811_.f_104201_ = ARM_BASE_Y + pose.rightArm.y;
        model.f_102811_.f_104202_ = ARM_BASE_Z + pose.rightArm.z;

        model.f_102812_.f_104203_ = pose.leftArm.xRot;
        model.f_102812_.f_104204_ = pose.leftArm.yRot;
        model.f_102812_.f_104205_ = pose.leftArm.zRot;
        model.f_102812_.f_104200_ = LEFT_ARM_BASE_X + pose.leftArm.x;
        model.f_102812_.f_104201_ = ARM_BASE_Y + pose.leftArm.y;
        model.f_102812_.f_104202_ = ARM_BASE_Z + pose.leftArm.z;
    }

    private static void resetArms(HumanoidModel<?> model) {
        model.f_102811_.f_104200_ = RIGHT_ARM_BASE_X;
        model.f_102811_.f_104201_ = ARM_BASE_Y;
        model.f_102811_.f_104202_ = ARM_BASE_Z;
        model.f_102812_.f_104200_ = LEFT_ARM_BASE_X;
        model.f_102812_.f_104201_ = ARM_BASE_Y;
        model.f_102812_.f_104202_ = ARM_BASE_Z;
    }

    /**
     * Degrees to radians, e.g. 180 becomes π.
     */
    private static float deg(float degrees) {
        return degrees * ((float) Math.PI / 180.0F);
    }

    private record Pose(PartPose body, PartPose rightArm, PartPose leftArm) {
    }

    private record PartPose(float xRot, float yRot, float zRot, float x, float y, float z) {
    }
}
