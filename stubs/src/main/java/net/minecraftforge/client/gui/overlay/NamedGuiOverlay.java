// Stand-in for the host's net.minecraftforge.client.gui.overlay.NamedGuiOverlay, not the real class.
package net.minecraftforge.client.gui.overlay;

public record NamedGuiOverlay(String id) { }
