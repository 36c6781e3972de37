// Stand-in for the host's net.minecraft.world.entity.WalkAnimationState, not the real class.
package net.minecraft.world.entity;

/**
 * Nothing updates the fields, so both methods return 0.
 */
public class WalkAnimationState {
    private float speedOld, speed, position;

    public float m_267711_(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }
    public float m_267590_(float partialTick) { return position - speed * (1.0F - partialTick); }
}
