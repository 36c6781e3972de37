// Stand-in for the host's net.minecraft.world.entity.player.Abilities, not the real class.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35936_;
    public boolean f_35937_;

    public float m_35947_() { return 0.1F; }
}
