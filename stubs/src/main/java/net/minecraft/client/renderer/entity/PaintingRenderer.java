// Stand-in for the host's net.minecraft.client.renderer.entity.PaintingRenderer, not the real class.
package net.minecraft.client.renderer.entity;

/**
 * Empty, unlike the real renderer.
 */
public class PaintingRenderer {
}
