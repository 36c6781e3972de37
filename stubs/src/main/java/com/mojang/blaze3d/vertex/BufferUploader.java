// Stand-in for the host's com.mojang.blaze3d.vertex.BufferUploader, not the real class.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { }
    /**
     * Draws nothing here; the real method uploads and draws the buffer.
     */
    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) { }
}
