// Stand-in for the host's net.minecraft.world.entity.ai.behavior.warden.SonicBoom, not the real class.
package net.minecraft.world.entity.ai.behavior.warden;

public class SonicBoom {
}
