// Stand-in for the host's net.minecraft.world.entity.Mob, not the real class.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/**
 * Holds the target and the no-AI and aggression flags as plain fields, and has no goal selectors,
 * unlike Minecraft, so nothing here picks targets or acts on them.
 */
public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    @Nullable private LivingEntity target;
    private boolean noAi, aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public void m_6710_(@Nullable LivingEntity target) { this.target = target; }
    @Nullable public LivingEntity m_5448_() { return target; }
    public boolean m_21525_() { return noAi; }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; }
    public PathNavigation m_21573_() { return navigation; }
    public double m_142593_(LivingEntity target) {
        double reach = m_20205_() * 2.0F;
        return reach * reach + target.m_20205_();
    }
}
