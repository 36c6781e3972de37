// Stand-in for the host's net.minecraft.client.particle.ParticleEngine, not the real class.
package net.minecraft.client.particle;

public class ParticleEngine {
}
