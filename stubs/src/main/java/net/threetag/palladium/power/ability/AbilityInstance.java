// Stand-in for the host's net.threetag.palladium.power.ability.AbilityInstance, not the real class.
package net.threetag.palladium.power.ability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.property.PalladiumProperty;

public class AbilityInstance {
    public final String id;
    public int cooldown;
    public int maxCooldown;
    public int activationTimer;
    public int maxActivationTimer;
    public boolean keyPressed;
    private final AbilityConfiguration configuration;
    private final AbilityReference reference;
    private final IPowerHolder holder;
    private boolean bought;
    private boolean enabled;

    public AbilityInstance(AbilityConfiguration configuration, AbilityReference reference, IPowerHolder holder) {
        this.id = configuration.getId();
        this.configuration = configuration;
        this.reference = reference;
        this.holder = holder;
    }

    public AbilityConfiguration getConfiguration() {
        return configuration;
    }

    public AbilityReference getReference() {
        return reference;
    }

    /**
     * Every property reads as null in this stub, whereas Palladium returns the value this ability
     * instance holds for that property.
     */
    public <T> T getProperty(PalladiumProperty<T> property) {
        return null;
    }

    public boolean isUnlocked() {
        return !configuration.isBuyable() || bought;
    }

    public void setUnlocked(boolean unlocked) {
        this.bought = unlocked;
        if (!isUnlocked()) {
            enabled = false;
            activationTimer = 0;
            maxActivationTimer = 0;
        }
    }

    public boolean isEnabled() {
        if (!isUnlocked()) {
            return false;
        }
        return switch (configuration.getEnablingMode()) {
            case ALWAYS -> true;
            case ACTION, TOGGLE -> enabled || activationTimer > 0;
            case HELD -> keyPressed;
            case ACTIVATION -> activationTimer > 0;
            case SCORE -> score(holder.getEntity(), configuration.getObjective()) >= configuration.getMinScore();
        };
    }

    private static int score(LivingEntity entity, String objectiveName) {
        if (entity == null || entity.m_9236_() == null) {
            return Integer.MIN_VALUE;
        }
        Scoreboard scoreboard = entity.m_9236_().m_6188_();
        Objective objective = scoreboard == null ? null : scoreboard.m_83477_(objectiveName);
        if (objective == null || !scoreboard.m_83461_(entity.m_6302_(), objective)) {
            return Integer.MIN_VALUE;
        }
        return scoreboard.m_83471_(entity.m_6302_(), objective).m_83400_();
    }

    // A press (pressed = true) or release of the ability's key, as the host's key packet does it.
    public void keyPressed(LivingEntity entity, boolean pressed) {
        boolean wasPressed = this.keyPressed;
        this.keyPressed = pressed;
        if (!isUnlocked() || !pressed || wasPressed || cooldown > 0) {
            if (!pressed && wasPressed && configuration.getEnablingMode() == AbilityConfiguration.EnablingMode.HELD) {
                startCooldown(entity, configuration.getCooldown());
            }
            return;
        }
        switch (configuration.getEnablingMode()) {
            case ACTION -> {
                enabled = true;
                startCooldown(entity, configuration.getCooldown());
            }
            case TOGGLE -> {
                enabled = !enabled;
                if (!enabled) {
                    startCooldown(entity, configuration.getCooldown());
                }
            }
            case ACTIVATION -> startActivationTimer(entity, configuration.getActivationTicks());
            default -> {
            }
        }
    }

    public void startActivationTimer(LivingEntity entity, int ticks) {
        activationTimer = Math.max(0, ticks);
        maxActivationTimer = activationTimer;
    }

    public void startCooldown(LivingEntity entity, int ticks) {
        cooldown = Math.max(0, ticks);
        maxCooldown = cooldown;
    }

    // The host sends the state to the clients here; in this process they read the same instance.
    public void syncState(LivingEntity entity) {
    }

    public void tick(LivingEntity entity) {
        if (configuration.getEnablingMode() == AbilityConfiguration.EnablingMode.ACTION) {
            enabled = false;
        }
        if (cooldown > 0 && --cooldown == 0) {
            maxCooldown = 0;
        }
        if (activationTimer > 0 && --activationTimer == 0) {
            maxActivationTimer = 0;
            if (configuration.getEnablingMode() == AbilityConfiguration.EnablingMode.ACTIVATION) {
                startCooldown(entity, configuration.getCooldown());
            }
        }
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Bought", bought);
        tag.m_128379_("Enabled", enabled);
        tag.m_128405_("Cooldown", cooldown);
        tag.m_128405_("MaxCooldown", maxCooldown);
        tag.m_128405_("ActivationTimer", activationTimer);
        tag.m_128405_("MaxActivationTimer", maxActivationTimer);
        return tag;
    }

    public void fromNBT(CompoundTag tag) {
        bought = tag.m_128471_("Bought");
        enabled = tag.m_128471_("Enabled");
        cooldown = tag.m_128451_("Cooldown");
        maxCooldown = tag.m_128451_("MaxCooldown");
        activationTimer = tag.m_128451_("ActivationTimer");
        maxActivationTimer = tag.m_128451_("MaxActivationTimer");
    }
}
