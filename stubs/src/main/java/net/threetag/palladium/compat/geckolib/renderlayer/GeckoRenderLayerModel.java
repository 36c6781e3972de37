// Stand-in for the host's net.threetag.palladium.compat.geckolib.renderlayer.GeckoRenderLayerModel, not the real class.
package net.threetag.palladium.compat.geckolib.renderlayer;

public class GeckoRenderLayerModel {
}
