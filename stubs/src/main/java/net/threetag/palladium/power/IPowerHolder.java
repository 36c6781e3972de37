// Stand-in for the host's net.threetag.palladium.power.IPowerHolder, not the real class.
package net.threetag.palladium.power;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;

public interface IPowerHolder {
    Power getPower();

    LivingEntity getEntity();

    Map<String, AbilityInstance> getAbilities();

    void tick();

    boolean isInvalid();

    CompoundTag toNBT();

    void fromNBT(CompoundTag tag);
}
