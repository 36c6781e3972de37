// Stand-in for the host's net.minecraft.network.chat.MutableComponent, not the real class.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String translationKey() { return key; }

    public Object[] translationArgs() { return args; }

    public void appendOwnText(StringBuilder out) {
        if (key == null) {
            out.append(text);
            return;
        }
        String pattern = Language.m_128107_().lookup(key);
        if (pattern != null) {
            out.append(format(pattern));
            return;
        }
        // With no translation, the game's translatable text shows only the key; this stub also
        // appends the arguments in parentheses.
        out.append(key);
        if (args.length > 0) {
            out.append('(');
            for (int i = 0; i < args.length; i++) out.append(i == 0 ? "" : ", ").append(argText(args[i]));
            out.append(')');
        }
    }

    private static String argText(Object arg) { return arg instanceof Component c ? c.getString() : String.valueOf(arg); }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { out.append('%'); i++; continue; }
            // A missing argument gives empty text here; the game rejects the whole pattern and
            // shows it unformatted.
            if (d == 's') { out.append(next < args.length ? argText(args[next]) : ""); next++; i++; continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && pattern.startsWith("$s", j)) {
                int idx = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                out.append(idx >= 0 && idx < args.length ? argText(args[idx]) : "");
                i = j + 1;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    public Style m_7383_() { return style; }

    public List<Component> m_7360_() { return siblings; }

    public MutableComponent m_6879_() { return new MutableComponent(text, key, args); }

    public MutableComponent m_6881_() {
        MutableComponent c = m_6879_();
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent m_6270_(Style s) { style = s; return this; }

    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }

    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }

    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }

    public MutableComponent m_130948_(Style s) { return m_6270_(s.m_131146_(style)); }

    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131157_(f)); }

    public MutableComponent withStyle(ChatFormatting f) { return m_130940_(f); }

    public MutableComponent m_130944_(ChatFormatting... fs) { return m_6270_(style.m_131152_(fs)); }

    public String toString() { return getString(); }
}
