// Stand-in for the host's net.minecraft.client.renderer.LightTexture, not the real class.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    public static final int f_173040_ = 15728880, f_173041_ = 0;

    public void m_109891_() { }
    public void m_109896_() { }
    @Override public void close() { }
}
