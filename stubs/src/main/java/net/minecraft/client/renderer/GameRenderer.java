// Stand-in for the host's net.minecraft.client.renderer.GameRenderer, not the real class.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color"), POSITION_TEX = new ShaderInstance("position_tex"),
            PARTICLE = new ShaderInstance("particle");

    /**
     * These are name-only shaders; the host loads its shaders from resources.
     */
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }
    public static ShaderInstance m_172820_() { return POSITION_TEX; }
    public static ShaderInstance m_172829_() { return PARTICLE; }
}
