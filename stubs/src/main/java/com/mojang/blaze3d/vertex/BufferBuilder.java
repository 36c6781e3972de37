// Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder, not the real class.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private int vertices;

    public BufferBuilder(int capacity) { }

    /**
     * No check for a batch already in progress; the host throws if it is already building.
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { building = true; vertices = 0; }
    public void begin(VertexFormat.Mode mode, VertexFormat format) { m_166779_(mode, format); }
    public boolean m_85732_() { return building; }
    public boolean building() { return building; }
    public void m_277127_(VertexSorting sorting) { }
    /**
     * No check that building began; the host throws here.
     */
    public RenderedBuffer m_231175_() { building = false; return new RenderedBuffer(vertices); }
    public RenderedBuffer end() { return m_231175_(); }
    public RenderedBuffer m_231168_() { return m_231175_(); }
    public boolean m_231164_() { return vertices == 0; }

    /**
     * Vertex data is dropped; only m_5752_ counts vertices.
     */
    @Override public BufferBuilder m_5483_(double x, double y, double z) { return this; }
    public BufferBuilder vertex(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices++; }
    @Override public void m_7404_(int red, int green, int blue, int alpha) { }
    @Override public void m_141991_() { }

    public static final class RenderedBuffer {
        private final int vertices;
        RenderedBuffer(int vertices) { this.vertices = vertices; }
    }
}
