// Stand-in for the host's net.minecraft.world.level.block.TripWireHookBlock, not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Has no facing, powered or attached states, which the game's hook declares.
 */
public class TripWireHookBlock extends Block {
    public TripWireHookBlock(BlockBehaviour.Properties properties) { super(properties); }
}
