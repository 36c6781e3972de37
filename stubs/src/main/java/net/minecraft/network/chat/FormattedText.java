// Stand-in for the host's net.minecraft.network.chat.FormattedText, not the real class.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText m_130775_(String text) { return () -> text; }
}
