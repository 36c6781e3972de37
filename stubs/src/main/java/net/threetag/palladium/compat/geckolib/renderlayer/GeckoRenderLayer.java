// Stand-in for the host's net.threetag.palladium.compat.geckolib.renderlayer.GeckoRenderLayer, not the real class.
package net.threetag.palladium.compat.geckolib.renderlayer;

public class GeckoRenderLayer {
}
