// Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource, not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    static BufferSource m_109898_(BufferBuilder builder) { return new BufferSource(builder); }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;

        protected BufferSource(BufferBuilder builder) { this.f_109904_ = builder; }

        @Override public VertexConsumer m_6299_(RenderType type) {
            // Every type shares one builder, so an open builder keeps the first type's format.
            if (!f_109904_.m_85732_()) f_109904_.m_166779_(type.m_173186_(), type.m_110508_());
            return f_109904_;
        }
        public void m_109911_() { if (f_109904_.m_85732_()) f_109904_.m_231175_(); }
        public void m_109912_(RenderType type) { m_109911_(); }
    }
}
