// Stand-in for the host's com.mojang.blaze3d.vertex.VertexBuffer, not the real class.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }
    private boolean closed;

    /**
     * Every method but close and m_231230_ is empty here.
     */
    public VertexBuffer(Usage usage) { }
    public void m_85921_() { }
    public static void m_85931_() { }
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) { }
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { }
    public boolean m_231230_() { return closed; }
    @Override public void close() { closed = true; }
}
