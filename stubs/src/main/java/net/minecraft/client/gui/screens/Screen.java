// Stand-in for the host's net.minecraft.client.gui.screens.Screen, not the real class.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_, f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean isFocused;
    private static boolean shiftDown, controlDown;

    protected Screen(Component title) { this.f_96539_ = title; }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    protected void m_7856_() { }
    public void m_86600_() { }
    public void m_7861_() { }
    public void m_7379_() { f_96541_.m_91152_(null); }
    public boolean m_6913_() { return true; }
    public boolean m_7043_() { return true; }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }
    protected void m_169413_() { renderables.clear(); children.clear(); focused = null; }
    public List<? extends GuiEventListener> m_6702_() { return children; }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : List.copyOf(renderables)) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    /**
     * Draws nothing here, while the real method paints the screen's background.
     */
    public void m_280273_(GuiGraphics graphics) { }

    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }
    @Override public void m_93692_(boolean focused) { this.isFocused = focused; }
    @Override public boolean m_93696_() { return isFocused; }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Goes to the focused child, while the real screen ends dragging and sends the release to
        // the child under the pointer.
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }
    /**
     * There is no dragging or button check here, which the real screen makes before it passes the
     * drag on.
     */
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : List.copyOf(children)) if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        return false;
    }
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) { m_7379_(); return true; }
        // The real screen also moves focus with navigation keys that no child takes.
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }
    @Override public boolean m_5534_(char codePoint, int modifiers) { return focused != null && focused.m_5534_(codePoint, modifiers); }

    /**
     * Returns the flag that standinSetModifiers sets, not the live keyboard state that the real
     * method reads.
     */
    public static boolean m_96638_() { return shiftDown; }
    public static void standinSetModifiers(boolean shift, boolean control) { shiftDown = shift; controlDown = control; }

    /**
     * What the launcher's client verbs use: the visible, active widget whose message reads {@code label}
     * (or starts with "label:" for cycle buttons) is clicked in its middle with the left button.
     */
    public boolean standinClick(String label) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child instanceof AbstractWidget w && w.f_93624_ && w.f_93623_ && w.m_6035_() != null) {
                String text = w.m_6035_().getString();
                if (text.equals(label) || text.startsWith(label + ":")) {
                    return m_6375_(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, 0);
                }
            }
        }
        return false;
    }
}
