// Stand-in for the host's com.mojang.blaze3d.platform.Window, not the real class.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Sizes are fixed here at 1280 by 720 with scale 2, unlike the real window, which reports its
     * actual size.
     */
    private int width = 1280, height = 720;
    private double guiScale = 2.0;

    public int m_85441_() { return width; }
    public int m_85442_() { return height; }
    public int m_85445_() { return (int) Math.ceil(width / guiScale); }
    public int m_85446_() { return (int) Math.ceil(height / guiScale); }
}
