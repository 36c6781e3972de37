// Stand-in for the host's net.minecraft.client.renderer.texture.AbstractTexture, not the real class.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void m_117966_() { }
    @Override public void close() { }
}
