// Stand-in for the host's net.minecraft.world.entity.NeutralMob, not the real class.
package net.minecraft.world.entity;

public interface NeutralMob {
}
