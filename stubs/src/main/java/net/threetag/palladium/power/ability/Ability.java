// Stand-in for the host's net.threetag.palladium.power.ability.Ability, not the real class.
package net.threetag.palladium.power.ability;

import net.threetag.palladium.util.icon.IIcon;
import net.threetag.palladium.util.property.PalladiumProperty;

public class Ability {
    public static final PalladiumProperty<IIcon> ICON = new PalladiumProperty<>("icon");
    public static final PalladiumProperty<AbilityColor> COLOR = new PalladiumProperty<>("bar_color");
}
