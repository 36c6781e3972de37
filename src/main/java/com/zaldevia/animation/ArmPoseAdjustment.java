/*
 * Six-component offset and rotation tweak for one arm or the item. ZERO is the value that changes
 * nothing.
 */
package com.zaldevia.animation;

public record ArmPoseAdjustment(
        double offsetX,
        double offsetY,
        double offsetZ,
        double rotationX,
        double rotationY,
        double rotationZ
) {
    public static final ArmPoseAdjustment ZERO = new ArmPoseAdjustment(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

    /**
     * withOffset and withRotation each replace a whole triple and keep the other triple.
     */
    public ArmPoseAdjustment withOffset(double x, double y, double z) {
        return new ArmPoseAdjustment(x, y, z, rotationX, rotationY, rotationZ);
    }

    public ArmPoseAdjustment withRotation(double x, double y, double z) {
        return new ArmPoseAdjustment(offsetX, offsetY, offsetZ, x, y, z);
    }

    /**
     * Compares exactly: -0.0 counts as zero, while 1e-9 or NaN in any component makes the result
     * false.
     */
    public boolean isZero() {
        return offsetX == 0.0D
                && offsetY == 0.0D
                && offsetZ == 0.0D
                && rotationX == 0.0D
                && rotationY == 0.0D
                && rotationZ == 0.0D;
    }
}
