// Stand-in for the host's net.minecraft.world.entity.HumanoidArm, not the real class.
package net.minecraft.world.entity;

/**
 * The real enum also carries an id and a translation key.
 */
public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm m_20828_() { return this == LEFT ? RIGHT : LEFT; }
}
