// Stand-in for the host's net.minecraftforge.client.extensions.common.IClientItemExtensions, not the real class.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() { };

    /**
     * Gives null in this stub; Forge's default returns the item renderer's built-in renderer.
     */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
