// Stand-in for the host's net.minecraftforge.fml.LogicalSide, not the real class.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER
}
