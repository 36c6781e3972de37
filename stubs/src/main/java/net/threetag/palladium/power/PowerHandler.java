// Stand-in for the host's net.threetag.palladium.power.PowerHandler, not the real class.
package net.threetag.palladium.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class PowerHandler {
    // Saved state of the holders of powers the entity no longer has, by power id; restored when the power comes back.
    public CompoundTag powerData = new CompoundTag();
    private LivingEntity entity;
    private final Map<ResourceLocation, IPowerHolder> powers = new LinkedHashMap<>();

    public PowerHandler(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    void setEntity(LivingEntity entity) {
        if (this.entity == entity) {
            return;
        }
        this.entity = entity;
        for (IPowerHolder holder : powers.values()) {
            if (holder instanceof DefaultPowerHolder defaultHolder) {
                defaultHolder.setEntity(entity);
            }
        }
    }

    @Nullable
    public IPowerHolder getPowerHolder(Power power) {
        return power == null ? null : powers.get(power.getId());
    }

    public Map<ResourceLocation, IPowerHolder> getPowerHolders() {
        return Collections.unmodifiableMap(powers);
    }

    public boolean addPower(Power power, IPowerValidator validator) {
        if (power == null || powers.containsKey(power.getId())) {
            return false;
        }
        DefaultPowerHolder holder = new DefaultPowerHolder(entity, power, validator);
        String key = power.getId().toString();
        if (powerData.m_128425_(key, 10)) {
            holder.fromNBT(powerData.m_128469_(key));
        }
        powers.put(power.getId(), holder);
        return true;
    }

    public boolean removePower(Power power) {
        IPowerHolder holder = power == null ? null : powers.remove(power.getId());
        if (holder == null) {
            return false;
        }
        powerData.m_128365_(power.getId().toString(), holder.toNBT());
        return true;
    }

    public void tick() {
        for (IPowerHolder holder : new ArrayList<>(powers.values())) {
            if (holder.isInvalid()) {
                removePower(holder.getPower());
            } else {
                holder.tick();
            }
        }
    }
}
