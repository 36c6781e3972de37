// Stand-in for the host's net.threetag.palladium.client.PalladiumKeyMappings, not the real class.
package net.threetag.palladium.client;

import net.minecraft.client.KeyMapping;

public class PalladiumKeyMappings {
    /**
     * Empty in this stub, unlike Palladium, which registers ability keys.
     */
    public static final KeyMapping[] ABILITY_KEYS = new KeyMapping[0];
}
