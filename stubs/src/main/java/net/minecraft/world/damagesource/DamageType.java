// Stand-in for the host's net.minecraft.world.damagesource.DamageType, not the real class.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_, float f_268481_) {
}
