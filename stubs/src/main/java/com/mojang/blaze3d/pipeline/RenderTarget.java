// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderTarget, not the real class.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int f_83915_, f_83916_, f_83917_, f_83918_;
    public final boolean f_83919_;

    public RenderTarget(boolean useDepth) { this.f_83919_ = useDepth; }

    public void m_83941_(int width, int height, boolean onOsx) { f_83915_ = f_83917_ = width; f_83916_ = f_83918_ = height; }
    public void m_83957_(int width, int height, boolean onOsx) { m_83941_(width, height, onOsx); }
    /**
     * Empty from here down; the host's methods make OpenGL calls.
     */
    public void m_83947_(boolean setViewport) { }
    public void m_83954_(boolean onOsx) { }
    public void m_83931_(float r, float g, float b, float a) { }
    public void m_83945_(RenderTarget other) { }
}
