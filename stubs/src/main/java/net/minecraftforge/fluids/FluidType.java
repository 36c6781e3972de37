// Stand-in for the host's net.minecraftforge.fluids.FluidType, not the real class.
package net.minecraftforge.fluids;

public class FluidType {
}
