// Stand-in for the host's net.minecraft.world.entity.monster.ElderGuardian, not the real class.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ElderGuardian extends Guardian {
    public ElderGuardian(EntityType<? extends ElderGuardian> type, Level level) { super(type, level); }

    @Override public int m_7552_() { return 60; }
}
