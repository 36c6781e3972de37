// Stand-in for the host's net.threetag.palladium.power.IPowerValidator, not the real class.
package net.threetag.palladium.power;

import net.minecraft.world.entity.LivingEntity;

public interface IPowerValidator {
    IPowerValidator ALWAYS_ACTIVE = (entity, power) -> true;

    boolean stillValid(LivingEntity entity, Power power);
}
