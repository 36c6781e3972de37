// Stand-in for the host's net.threetag.palladium.power.DefaultPowerHolder, not the real class.
package net.threetag.palladium.power;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

public class DefaultPowerHolder implements IPowerHolder {
    private LivingEntity entity;
    private final Power power;
    private final IPowerValidator validator;
    private final Map<String, AbilityInstance> abilities = new LinkedHashMap<>();

    public DefaultPowerHolder(LivingEntity entity, Power power, IPowerValidator validator) {
        this.entity = entity;
        this.power = power;
        this.validator = validator;
        for (AbilityConfiguration configuration : power.getAbilities()) {
            abilities.put(configuration.getId(), new AbilityInstance(configuration, new AbilityReference(power.getId(), configuration.getId()), this));
        }
    }

    @Override
    public Power getPower() {
        return power;
    }

    @Override
    public LivingEntity getEntity() {
        return entity;
    }

    void setEntity(LivingEntity entity) {
        this.entity = entity;
    }

    @Override
    public Map<String, AbilityInstance> getAbilities() {
        return Collections.unmodifiableMap(abilities);
    }

    @Override
    public void tick() {
        for (AbilityInstance ability : abilities.values()) {
            ability.tick(entity);
        }
    }

    @Override
    public boolean isInvalid() {
        return !validator.stillValid(entity, power);
    }

    @Override
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        CompoundTag abilitiesTag = new CompoundTag();
        for (Map.Entry<String, AbilityInstance> entry : abilities.entrySet()) {
            abilitiesTag.m_128365_(entry.getKey(), entry.getValue().toNBT());
        }
        tag.m_128365_("abilities", abilitiesTag);
        return tag;
    }

    @Override
    public void fromNBT(CompoundTag tag) {
        CompoundTag abilitiesTag = tag.m_128469_("abilities");
        for (Map.Entry<String, AbilityInstance> entry : abilities.entrySet()) {
            if (abilitiesTag.m_128425_(entry.getKey(), 10)) {
                entry.getValue().fromNBT(abilitiesTag.m_128469_(entry.getKey()));
            }
        }
    }
}
