// Stand-in for the host's net.threetag.palladium.power.ability.AbilityColor, not the real class.
package net.threetag.palladium.power.ability;

public enum AbilityColor {
    LIGHT_GRAY;

    public int getX() {
        return 0;
    }

    public int getY() {
        return 0;
    }
}
