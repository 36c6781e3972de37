// Stand-in for the host's net.minecraft.client.renderer.ItemInHandRenderer, not the real class.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
