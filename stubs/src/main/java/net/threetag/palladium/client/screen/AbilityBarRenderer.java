// Stand-in for the host's net.threetag.palladium.client.screen.AbilityBarRenderer, not the real class.
package net.threetag.palladium.client.screen;

import javax.annotation.Nullable;

import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.ability.AbilityInstance;

public class AbilityBarRenderer {
    public enum Position { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    // The ability bar is not drawn by the stand-in: no list is selected.
    @Nullable
    public static AbilityList getSelectedList() {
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
