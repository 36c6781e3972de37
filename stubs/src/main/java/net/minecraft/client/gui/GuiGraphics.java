// Stand-in for the host's net.minecraft.client.gui.GuiGraphics, not the real class.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;

/**
 * Nothing is drawn here, whereas the host renders through the pose stack and buffer. Text calls
 * only pass their string to keep, and tooltips are neither drawn nor kept.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    /** When set, the text drawn is kept here, so the launcher can show what a screen displays. */
    public List<String> standinTexts;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) { this.bufferSource = bufferSource; }
    public GuiGraphics() { this(null, MultiBufferSource.m_109898_(new BufferBuilder(256))); }

    public PoseStack m_280168_() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return bufferSource; }
    public void m_280262_() { }
    public void m_280246_(float r, float g, float b, float a) { }
    public void m_280588_(int minX, int minY, int maxX, int maxY) { }
    public void m_280618_() { }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) { }
    public void fill(int minX, int minY, int maxX, int maxY, int color) { }
    public void m_280656_(int minX, int maxX, int y, int color) { }
    public void m_280315_(int x, int minY, int maxY, int color) { }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { keep(text); return x + font.m_92895_(text); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return m_280056_(font, text, x, y, color, shadow); }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { keep(text.getString()); return x + font.m_92852_(text); }
    public void m_280653_(Font font, Component text, int x, int y, int color) { keep(text.getString()); }
    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) { keep(text.getString()); }
    /**
     * Null and blank strings are dropped rather than kept.
     */
    private void keep(String text) { if (standinTexts != null && text != null && !text.isBlank()) standinTexts.add(text); }
    public void m_280666_(Font font, List<Component> lines, int x, int y) { }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { }
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) { }
    public void m_280398_(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height, int texWidth, int texHeight) { }
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) { }
    public void m_280159_(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) { }
}
