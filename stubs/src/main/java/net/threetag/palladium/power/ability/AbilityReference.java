// Stand-in for the host's net.threetag.palladium.power.ability.AbilityReference, not the real class.
package net.threetag.palladium.power.ability;

import net.minecraft.resources.ResourceLocation;

public record AbilityReference(ResourceLocation powerId, String abilityId) {
}
