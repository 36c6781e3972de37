// Stand-in for the host's net.minecraft.client.gui.Font, not the real class.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public class Font {
    public final int f_92710_ = 9, f_92401_ = 9, f_92713_ = 9;
    public final int lineHeight = 9;

    /** Glyph advance of the stand-in: 6 pixels a character (the host's common width). */
    public int m_92895_(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * 6; }
    public int width(String text) { return m_92895_(text); }
    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }

    public String m_92834_(String text, int maxWidth) {
        int n = Math.max(0, maxWidth / 6);
        return text.codePointCount(0, text.length()) <= n ? text : text.substring(0, text.offsetByCodePoints(0, n));
    }

    /**
     * Breaks only at spaces, counting characters, so an overlong word stays whole; the host breaks
     * inside it by glyph width.
     */
    public int m_239133_(FormattedText text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / 6), lines = 0;
        for (String paragraph : text.getString().split("\n", -1)) {
            int len = 0, count = 1;
            for (String word : paragraph.split(" ")) {
                int w = word.length() + (len > 0 ? 1 : 0);
                if (len > 0 && len + w > perLine) { count++; len = word.length(); } else len += w;
            }
            lines += count;
        }
        return lines * f_92710_;
    }
}
