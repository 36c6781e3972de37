// Stand-in for the host's net.minecraft.client.renderer.blockentity.BlockEntityRenderer, not the real class.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
}
