// Stand-in for the host's net.minecraft.world.entity.Pose, not the real class.
package net.minecraft.world.entity;

/**
 * Later real poses, like SITTING, are absent.
 */
public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING;
}
