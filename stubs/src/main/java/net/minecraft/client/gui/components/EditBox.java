// Stand-in for the host's net.minecraft.client.gui.components.EditBox, not the real class.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32, cursorPos, highlightPos;
    
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) { value = value.substring(0, maxLength); onValueChange(value); }
    }
    public void m_94182_(boolean bordered) { }
    public void m_94202_(int color) { }
    public String m_94155_() { return value; }
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94196_(value.length());
        onValueChange(value);
    }
    public void m_94196_(int pos) { cursorPos = Math.max(0, Math.min(value.length(), pos)); highlightPos = cursorPos; }
    public void m_94208_(int pos) { highlightPos = Math.max(0, Math.min(value.length(), pos)); }

    private void onValueChange(String v) { if (responder != null) responder.accept(v); }

    /**
     * Inserts the text as given, while the real EditBox first strips characters that are not
     * allowed in chat.
     */
    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        String next = new StringBuilder(value).replace(start, end, text).toString();
        if (!filter.test(next)) return;
        value = next;
        m_94196_(start + text.length());
        onValueChange(value);
    }

    private boolean editable() { return f_93623_ && f_93624_ && m_93696_(); }

    @Override public boolean m_5534_(char c, int modifiers) {
        // Rejects only characters below a space and 127, while the real class also refuses the
        // section sign.
        if (!editable() || c < ' ' || c == 127) return false;
        m_94164_(Character.toString(c));
        return true;
    }

    /**
     * Modifier keys are never read here, so there is no shift selection as in the real class.
     */
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!editable()) return false;
        switch (keyCode) {
            case 259 -> {
                if (cursorPos != highlightPos) m_94164_("");
                else if (cursorPos > 0) { m_94208_(cursorPos - 1); m_94164_(""); }
                return true;
            }
            case 261 -> {
                if (cursorPos != highlightPos) m_94164_("");
                else if (cursorPos < value.length()) { highlightPos = cursorPos + 1; m_94164_(""); }
                return true;
            }
            case 262 -> { m_94196_(cursorPos + 1); return true; }
            case 263 -> { m_94196_(cursorPos - 1); return true; }
            case 268 -> { m_94196_(0); return true; }
            case 269 -> { m_94196_(value.length()); return true; }
            default -> { return false; }
        }
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = m_5953_(mouseX, mouseY);
        m_93692_(inside);
        return inside;
    }

    /**
     * Draws nothing, while the real class draws its text and cursor.
     */
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    @Override protected void m_168797_(NarrationElementOutput output) { }
}
