// Stand-in for the host's net.minecraft.world.entity.monster.warden.Warden, not the real class.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    public Warden(EntityType<? extends Warden> type, Level level) { super(type, level); }

    /**
     * The game also excludes armor stands, invulnerable entities and ones outside the world
     * border.
     */
    public boolean m_219385_(Entity entity) {
        return entity instanceof LivingEntity living && living.m_9236_() == m_9236_() && !living.m_21224_() && !living.m_213877_()
            && !(living instanceof Player p && (p.m_5833_() || p.m_7500_())) && !(living instanceof Warden) && !living.m_7307_(this);
    }
}
