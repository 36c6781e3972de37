// Stand-in for the host's net.threetag.palladium.client.renderer.renderlayer.IPackRenderLayer, not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

public interface IPackRenderLayer {
}
