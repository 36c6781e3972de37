// Stand-in for the host's net.threetag.palladium.util.property.PalladiumProperty, not the real class.
package net.threetag.palladium.util.property;

public class PalladiumProperty<T> {
    /**
     * The key is dropped in this stub; the host's property keeps it as its name.
     */
    public PalladiumProperty(String key) {
    }
}
