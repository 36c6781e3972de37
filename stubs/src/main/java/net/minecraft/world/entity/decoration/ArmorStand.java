// Stand-in for the host's net.minecraft.world.entity.decoration.ArmorStand, not the real class.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private Rotations rightArmPose = new Rotations(-15.0F, 0.0F, 10.0F);
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    public void m_31628_(Rotations pose) { rightArmPose = pose; }
    /**
     * Always false here; the game reads the marker flag from entity data.
     */
    public boolean m_31677_() { return marker; }
}
