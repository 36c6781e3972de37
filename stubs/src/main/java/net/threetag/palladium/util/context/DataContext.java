// Stand-in for the host's net.threetag.palladium.util.context.DataContext, not the real class.
package net.threetag.palladium.util.context;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;

public class DataContext {
    private final Entity entity;

    private DataContext(Entity entity) {
        this.entity = entity;
    }

    public static DataContext forEntity(Entity entity) {
        return new DataContext(entity);
    }

    /**
     * Ignores the ability here, unlike Palladium, which keeps it in the context.
     */
    public static DataContext forAbility(LivingEntity entity, AbilityInstance ability) {
        return new DataContext(entity);
    }

    @Nullable
    public LivingEntity getLivingEntity() {
        return entity instanceof LivingEntity living ? living : null;
    }
}
