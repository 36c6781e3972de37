// Stand-in for the host's net.minecraft.world.damagesource.DamageSources, not the real class.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * A key missing from DamageTypes gives a null type that fails only later, when read; the host
     * throws at lookup.
     */
    public DamageSource m_269079_(ResourceKey<DamageType> key) { return new DamageSource(DamageTypes.standinHolder(key)); }
    public DamageSource m_268998_(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(DamageTypes.standinHolder(key), entity); }
    public DamageSource m_269299_(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { return new DamageSource(DamageTypes.standinHolder(key), direct, causing); }

    public DamageSource m_269425_() { return m_269079_(DamageTypes.f_268515_); }
    public DamageSource m_269109_() { return m_269079_(DamageTypes.f_268530_); }
    public DamageSource m_269075_(Player player) { return m_268998_(DamageTypes.f_268565_, player); }
    public DamageSource m_269333_(LivingEntity mob) { return m_268998_(DamageTypes.f_268566_, mob); }
    public DamageSource m_269285_(Entity entity) { return m_268998_(DamageTypes.f_268493_, entity); }
    public DamageSource m_269104_(Entity direct, @Nullable Entity causing) { return m_269299_(DamageTypes.f_268511_, direct, causing); }
}
