// Stand-in for the host's net.threetag.palladium.PalladiumConfig, not the real class.
package net.threetag.palladium;

import java.util.function.Supplier;

import net.threetag.palladium.client.screen.AbilityBarRenderer;

public class PalladiumConfig {
    public static class Client {
        /**
         * Always TOP_LEFT in this stub; Palladium reads this position from its client config.
         */
        public static final Supplier<AbilityBarRenderer.Position> ABILITY_BAR_POSITION = () -> AbilityBarRenderer.Position.TOP_LEFT;
    }
}
