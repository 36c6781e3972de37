// Stand-in for the host's net.minecraftforge.event.entity.player.CriticalHitEvent, not the real class.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

@Event.HasResult
public class CriticalHitEvent extends PlayerEvent {
    private float damageModifier;

    /**
     * Drops target and vanillaCritical, which Forge's event stores and exposes.
     */
    public CriticalHitEvent(Player player, Entity target, float damageModifier, boolean vanillaCritical) {
        super(player);
        this.damageModifier = damageModifier;
    }

    public void setDamageModifier(float mod) { damageModifier = mod; }

    public float getDamageModifier() { return damageModifier; }
}
