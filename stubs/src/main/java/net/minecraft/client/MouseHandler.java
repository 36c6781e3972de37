// Stand-in for the host's net.minecraft.client.MouseHandler, not the real class.
package net.minecraft.client;

public class MouseHandler {
}
