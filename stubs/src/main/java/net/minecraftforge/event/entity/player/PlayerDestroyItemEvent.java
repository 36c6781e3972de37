// Stand-in for the host's net.minecraftforge.event.entity.player.PlayerDestroyItemEvent, not the real class.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class PlayerDestroyItemEvent extends PlayerEvent {
    /**
     * Original stack and hand are dropped here; Forge keeps both.
     */
    public PlayerDestroyItemEvent(Player player, ItemStack original, InteractionHand hand) {
        super(player);
    }
}
