// Stand-in for the host's net.threetag.palladium.client.renderer.PalladiumRenderTypes, not the real class.
package net.threetag.palladium.client.renderer;

import net.minecraft.client.renderer.RenderType;

public class PalladiumRenderTypes {
    /**
     * Null in this stub, unlike the host's class, which holds a render type.
     */
    public static final RenderType LASER = null;
}
