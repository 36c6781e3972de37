// Stand-in for the host's net.threetag.palladium.power.Power, not the real class.
package net.threetag.palladium.power;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.ability.AbilityConfiguration;

public class Power {
    private final ResourceLocation id;
    private final Component name;
    private final List<AbilityConfiguration> abilities;

    public Power(ResourceLocation id, Component name, List<AbilityConfiguration> abilities) {
        this.id = id;
        this.name = name;
        this.abilities = List.copyOf(abilities);
    }

    public static Power fromJSON(ResourceLocation id, JsonObject json) {
        List<AbilityConfiguration> abilities = new ArrayList<>();
        if (json.has("abilities")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("abilities").entrySet()) {
                abilities.add(AbilityConfiguration.fromJSON(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
        }
        Component name = json.has("name") ? AbilityConfiguration.component(json.get("name")) : Component.m_237113_(id.toString());
        return new Power(id, name, abilities);
    }

    public ResourceLocation getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public List<AbilityConfiguration> getAbilities() {
        return abilities;
    }
}
