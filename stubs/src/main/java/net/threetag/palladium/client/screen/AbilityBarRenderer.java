// Stand-in for the host's net.threetag.palladium.client.screen.AbilityBarRenderer, not the real class.
package net.threetag.palladium.client.screen;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.ability.AbilityInstance;

public class AbilityBarRenderer {
    public enum Position { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    // The bar's lists are the local player's powers whose abilities name a "list_index", each at its
    // place; the first is selected (the stand-in has no key to cycle them). The bar itself is not drawn.
    @Nullable
    public static AbilityList getSelectedList() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        for (IPowerHolder holder : PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().values()).orElse(List.of())) {
            AbilityInstance[] shown = new AbilityInstance[5];
            boolean any = false;
            for (AbilityInstance ability : holder.getAbilities().values()) {
                int i = ability.getConfiguration().getListIndex();
                if (i >= 0 && i < shown.length) {
                    shown[i] = ability;
                    any = true;
                }
            }
            if (any) {
                return new AbilityList(holder.getPower(), shown);
            }
        }
        return null;
    }

    public static class AbilityList {
        public boolean simple;
        private final Power power;
        private final AbilityInstance[] abilities;

        public AbilityList(Power power, AbilityInstance[] abilities) {
            this.power = power;
            this.abilities = abilities;
        }

        public Power getPower() {
            return power;
        }

        public AbilityInstance[] getDisplayedAbilities() {
            return abilities;
        }
    }
}
