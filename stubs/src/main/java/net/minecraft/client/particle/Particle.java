// Stand-in for the host's net.minecraft.client.particle.Particle, not the real class.
package net.minecraft.client.particle;

public abstract class Particle {
    public void m_5989_() { }
}
