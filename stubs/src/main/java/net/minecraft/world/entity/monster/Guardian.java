// Stand-in for the host's net.minecraft.world.entity.monster.Guardian, not the real class.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Guardian extends Monster {
    public Guardian(EntityType<? extends Guardian> type, Level level) { super(type, level); }

    public int m_7552_() { return 80; }
}
