// Stand-in for the host's net.minecraft.network.chat.TextColor, not the real class.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor m_131266_(int rgb) { return new TextColor(rgb, null); }

    /**
     * Builds a new instance on each call, where the game returns one shared color per formatting.
     */
    public static TextColor m_131270_(ChatFormatting f) { return f.m_126664_() ? new TextColor(f.m_126665_(), f.m_126666_()) : null; }

    public int m_131265_() { return value; }

    public String m_131274_() { return name != null ? name : String.format("#%06X", value); }

    public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }

    public int hashCode() { return value; }

    public String toString() { return m_131274_(); }
}
