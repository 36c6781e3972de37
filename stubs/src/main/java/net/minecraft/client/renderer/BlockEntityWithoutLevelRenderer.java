// Stand-in for the host's net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer, not the real class.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
    public BlockEntityWithoutLevelRenderer() { }
}
