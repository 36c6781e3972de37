// Stand-in for the host's net.minecraft.network.chat.Component, not the real class.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;

public interface Component extends Message, FormattedText {
    Style m_7383_();

    List<Component> m_7360_();

    MutableComponent m_6881_();

    MutableComponent m_6879_();

    void appendOwnText(StringBuilder out);

    default String getString() {
        StringBuilder b = new StringBuilder();
        appendTo(b);
        return b.toString();
    }

    default void appendTo(StringBuilder out) {
        appendOwnText(out);
        for (Component c : m_7360_()) c.appendTo(out);
    }

    default String m_130668_(int maxLength) {
        String s = getString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent literal(String text) { return m_237113_(text); }

    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }

    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent m_237119_() { return m_237113_(""); }

    static Component m_130674_(String text) { return text != null ? m_237113_(text) : m_237119_(); }
}
