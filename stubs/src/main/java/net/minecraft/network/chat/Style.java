// Stand-in for the host's net.minecraft.network.chat.Style, not the real class.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Holds only a color and the five text flags, so copies and merges carry no click event, hover
 * event, insertion text or font, all of which the game's Style keeps.
 */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);
    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public TextColor m_131135_() { return color; }

    public boolean m_131154_() { return bold == Boolean.TRUE; }

    public boolean m_131161_() { return italic == Boolean.TRUE; }

    public boolean m_131171_() { return underlined == Boolean.TRUE; }

    public boolean m_131168_() { return strikethrough == Boolean.TRUE; }

    public boolean m_131176_() { return obfuscated == Boolean.TRUE; }

    public boolean m_131179_() { return this == f_131099_; }

    public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated); }

    public Style m_131140_(ChatFormatting f) { return m_131148_(f != null ? TextColor.m_131270_(f) : null); }

    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }

    public Style m_131136_(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated); }

    public Style m_131155_(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated); }

    public Style m_131162_(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated); }

    public Style m_178522_(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated); }

    public Style m_178524_(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v); }

    public Style m_131157_(ChatFormatting f) {
        switch (f) {
            case BOLD: return m_131136_(true);
            case ITALIC: return m_131155_(true);
            case UNDERLINE: return m_131162_(true);
            case STRIKETHROUGH: return m_178522_(true);
            case OBFUSCATED: return m_178524_(true);
            case RESET: return f_131099_;
            default: return m_131140_(f);
        }
    }

    public Style m_131152_(ChatFormatting... fs) {
        Style s = this;
        for (ChatFormatting f : fs) s = s.m_131157_(f);
        return s;
    }

    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
            underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
            obfuscated != null ? obfuscated : parent.obfuscated);
    }
}
