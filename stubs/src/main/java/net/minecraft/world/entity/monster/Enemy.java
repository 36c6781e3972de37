// Stand-in for the host's net.minecraft.world.entity.monster.Enemy, not the real class.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
