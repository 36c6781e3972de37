/*
 * Rebuilds the first-person player arm pose as a matrix by replaying a fixed sequence of
 * translations and rotations onto a scratch stack, driven by equip progress, swing progress and
 * arm side. That matrix is then inverted and multiplied onto a caller's stack, which cancels the
 * arm setup, and a forward pull is added afterwards. The replay method is the single source of the
 * pose: both the matrix builder and the inverse path go through it, so any change to its steps or
 * order changes both consistently.
 */
package com.zaldevia.client.animation.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;

/**
 * Reproduces vanilla hand matrices from {@link net.minecraft.client.renderer.ItemInHandRenderer#renderPlayerArm},
 * then applies their algebraic inverse on the arm (with optional Z pull for a closer first-person camera).
 */
public final class FirstPersonArmVanillaTransforms {

    /** Default blocks to pull along −Z after inverse (slight forward tuck). */
    public static final float DEFAULT_FP_PULL_BLOCKS = 0.42F;

    /**
     * Float copy of pi so the swing expressions stay in float arithmetic.
     */
    private static final float PI = (float) Math.PI;

    private static final float TRANSLATE_X_BASE = 0.64000005F;
    private static final float TRANSLATE_Z_BASE = -0.71999997F;
    private static final float TRANSLATE_Y_BASE = -0.6F;

    /**
     * Coefficients for the three swing-driven offsets that are added to the base translation on X,
     * Y and Z.
     */
    private static final float SWING_H_COEF = -0.3F;
    private static final float SWING_I_COEF = 0.4F;
    private static final float SWING_J_COEF = -0.4F;

    private static final float AFTER_SWING_TRANS_X = 3.6F;
    private static final float AFTER_SWING_TRANS_Y = 3.5F;
    private static final float FINAL_TRANS_X = 5.6F;

    private static final float ROT_Y_1 = 45.0F;
    private static final float ROT_Y_2_COEF = 70.0F;
    private static final float ROT_Z_1_COEF = -20.0F;
    private static final float ROT_Z_2 = 120.0F;
    private static final float ROT_X_1 = 200.0F;
    private static final float ROT_Y_3 = -135.0F;

    private FirstPersonArmVanillaTransforms() {}

    /**
     * Inverse vanilla hand pose, then translate along −Z (forward in view space before vanilla reverse rotations).
     */
    public static void applyInverseVanillaArmSetupThenPull(
            PoseStack poseStack,
            float equippedProgress,
            float swingProgress,
            HumanoidArm arm,
            float pullAlongNegZBlocks) {
        // The forward matrix is copied before invert() because JOML inverts in place, which keeps
        // the original matrix intact.
        Matrix4f forward = vanillaRenderPlayerArmMatrix(equippedProgress, swingProgress, arm);
        Matrix4f inverse = new Matrix4f(forward).invert();
        poseStack.m_252931_(inverse);
        // The pull is negated, so a positive pullAlongNegZBlocks such as DEFAULT_FP_PULL_BLOCKS
        // moves toward −Z after the inverse has been applied.
        poseStack.m_252880_(0.0F, 0.0F, -pullAlongNegZBlocks);
    }

    /**
     * Hand pose matrix immediately after vanilla arm setup (before inverse / pull).
     */
    public static Matrix4f vanillaRenderPlayerArmMatrix(float equippedProgress, float swingProgress, HumanoidArm arm) {
        // A fresh stack isolates the replay from any caller state, so the returned matrix contains
        // only the arm setup.
        PoseStack scratch = new PoseStack();
        replayVanillaRenderPlayerArmTransforms(scratch, equippedProgress, swingProgress, arm);
        // Copying gives the caller a matrix that is independent of the scratch stack.
        return new Matrix4f(scratch.m_85850_().m_252922_());
    }

    /** Mirrors {@link net.minecraft.client.renderer.ItemInHandRenderer#renderPlayerArm}. */
    public static void replayVanillaRenderPlayerArmTransforms(
            PoseStack poseStack,
            float equippedProgress,
            float swingProgress,
            HumanoidArm arm) {
        // Any value other than LEFT, null included, is treated as the right arm.
        boolean right = arm != HumanoidArm.LEFT;
        // The sign mirrors the X translations and the Y and Z rotations for the left arm, while
        // the X rotation is left unsigned.
        float sign = right ? 1.0F : -1.0F;

        float sqrtSwing = Mth.m_14116_(swingProgress);
        float swingXOffset = SWING_H_COEF * Mth.m_14031_(sqrtSwing * PI);
        float swingYOffset = SWING_I_COEF * Mth.m_14031_(sqrtSwing * PI * 2.0F);
        float swingZOffset = SWING_J_COEF * Mth.m_14031_(swingProgress * PI);

        float tx = sign * (TRANSLATE_X_BASE + swingXOffset);
        // Equip progress lowers the arm: at equippedProgress 1 the Y offset is -0.6 + swingYOffset
        // - 0.6, that is -1.2 plus the swing term.
        float ty = TRANSLATE_Y_BASE + swingYOffset + equippedProgress * -0.6F;
        float tz = TRANSLATE_Z_BASE + swingZOffset;

        // The steps must stay in this order, because each one composes onto the previous pose and
        // the inverse relies on the exact same chain.
        poseStack.m_252880_(tx, ty, tz);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(sign * ROT_Y_1));
        float sinSwingSqPi = Mth.m_14031_(swingProgress * swingProgress * PI);
        float sinSqrtSwingPi = Mth.m_14031_(sqrtSwing * PI);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(sign * sinSqrtSwingPi * ROT_Y_2_COEF));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(sign * sinSwingSqPi * ROT_Z_1_COEF));

        poseStack.m_252880_(-sign, AFTER_SWING_TRANS_X, AFTER_SWING_TRANS_Y);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(sign * ROT_Z_2));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(ROT_X_1));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(sign * ROT_Y_3));
        poseStack.m_252880_(sign * FINAL_TRANS_X, 0.0F, 0.0F);
    }
}
