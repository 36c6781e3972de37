// Stand-in for the host's net.minecraft.world.level.pathfinder.PathComputationType, not the real class.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType { LAND, WATER, AIR }
