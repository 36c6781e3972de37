// Stand-in for the host's net.threetag.palladium.entity.PalladiumLivingEntityExtension, not the real class.
package net.threetag.palladium.entity;

import net.threetag.palladium.client.renderer.renderlayer.RenderLayerStates;

public interface PalladiumLivingEntityExtension {
    RenderLayerStates palladium$getRenderLayerStates();
}
