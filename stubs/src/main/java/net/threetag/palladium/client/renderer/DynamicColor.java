// Stand-in for the host's net.threetag.palladium.client.renderer.DynamicColor, not the real class.
package net.threetag.palladium.client.renderer;

import java.awt.Color;

public class DynamicColor {
    private final Color color;

    private DynamicColor(Color color) {
        this.color = color;
    }

    public static DynamicColor staticColor(Color color) {
        return new DynamicColor(color);
    }
}
