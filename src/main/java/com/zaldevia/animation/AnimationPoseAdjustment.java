/*
 * Immutable per-animation pose tuning: offsets and rotations for each arm and for the item, plus a
 * pose scope and an arm-visibility mode. The compact constructor replaces every null with the ZERO
 * default, so each component is always non-null and armsAllZero can call isZero directly. Each
 * with method copies the record with one part changed, and the copy goes back through the
 * constructor, so withLeftArm(null) yields a zero left arm.
 */
package com.zaldevia.animation;

public record AnimationPoseAdjustment(
        ArmPoseAdjustment leftArm,
        ArmPoseAdjustment rightArm,
        ArmPoseAdjustment item,
        PoseAdjustmentScope poseScope,
        ArmVisibilityMode visibilityMode
) {
    public static final AnimationPoseAdjustment ZERO = new AnimationPoseAdjustment(
            ArmPoseAdjustment.ZERO,
            ArmPoseAdjustment.ZERO,
            ArmPoseAdjustment.ZERO,
            PoseAdjustmentScope.BOTH,
            ArmVisibilityMode.AUTO
    );

    public AnimationPoseAdjustment {
        leftArm = leftArm == null ? ArmPoseAdjustment.ZERO : leftArm;
        rightArm = rightArm == null ? ArmPoseAdjustment.ZERO : rightArm;
        item = item == null ? ArmPoseAdjustment.ZERO : item;
        poseScope = poseScope == null ? PoseAdjustmentScope.BOTH : poseScope;
        visibilityMode = visibilityMode == null ? ArmVisibilityMode.AUTO : visibilityMode;
    }

    public AnimationPoseAdjustment withLeftArm(ArmPoseAdjustment adjustment) {
        return new AnimationPoseAdjustment(adjustment, rightArm, item, poseScope, visibilityMode);
    }

    public AnimationPoseAdjustment withRightArm(ArmPoseAdjustment adjustment) {
        return new AnimationPoseAdjustment(leftArm, adjustment, item, poseScope, visibilityMode);
    }

    public AnimationPoseAdjustment withPoseScope(PoseAdjustmentScope scope) {
        return new AnimationPoseAdjustment(leftArm, rightArm, item, scope == null ? PoseAdjustmentScope.BOTH : scope, visibilityMode);
    }

    public AnimationPoseAdjustment withVisibilityMode(ArmVisibilityMode mode) {
        return new AnimationPoseAdjustment(leftArm, rightArm, item, poseScope, mode == null ? ArmVisibilityMode.AUTO : mode);
    }

    /**
     * Only ARMOR_RIGHT_ARM gets rightArm. ARMOR_LEFT_ARM, ENTITY and ITEM all get leftArm, and the
     * item field is never returned here.
     */
    public ArmPoseAdjustment forTarget(AnimationTarget target) {
        return target == AnimationTarget.ARMOR_RIGHT_ARM ? rightArm : leftArm;
    }

    public boolean armsAllZero() {
        return leftArm.isZero() && rightArm.isZero() && item.isZero();
    }

    /**
     * True exactly when every field matches ZERO's settings. A -0.0 offset still counts, because
     * isZero compares with ==.
     */
    public boolean isDefaultTuning() {
        return armsAllZero()
                && poseScope == PoseAdjustmentScope.BOTH
                && visibilityMode == ArmVisibilityMode.AUTO;
    }
}
