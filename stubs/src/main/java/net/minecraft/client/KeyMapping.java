// Stand-in for the host's net.minecraft.client.KeyMapping, not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name; this.category = category;
        this.key = this.defaultKey = type.m_84895_(keyCode);
        ALL.add(this);
    }

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    /** What the host does when a physical key goes down or up: every mapping bound to it follows. */
    public static void m_90837_(InputConstants.Key key) {
        for (KeyMapping k : ALL) if (k.key.equals(key)) k.clickCount++;
    }
    public static void m_90835_(InputConstants.Key key, boolean down) {
        for (KeyMapping k : ALL) if (k.key.equals(key)) k.m_7249_(down);
    }
    public static void m_90847_() { for (KeyMapping k : ALL) k.m_90866_(); }

    public boolean m_90857_() { return isDown; }
    public boolean isDown() { return isDown; }
    public void m_7249_(boolean down) { this.isDown = down; }
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    /** Presses the key once: down, one click counted, then up, like a tap of the physical key. */
    public void standinClick() { clickCount++; }
    private void m_90866_() { isDown = false; clickCount = 0; }

    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == -1) return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }
    public boolean m_90830_(int button) { return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button; }

    /**
     * Names come from the key code alone here, so mouse button 0 reads "Button 1" and 340 reads
     * "Key 340". The host shows translated names such as "Left Button".
     */
    public Component m_90863_() {
        int v = key.m_84873_();
        if (key.m_84868_() == InputConstants.Type.MOUSE) return Component.m_237113_("Button " + (v + 1));
        if ((v >= 48 && v <= 57) || (v >= 65 && v <= 90)) return Component.m_237113_(String.valueOf((char) v));
        return Component.m_237113_(v == -1 ? "Not bound" : "Key " + v);
    }
    public String m_90860_() { return name; }
    public InputConstants.Key getKey() { return key; }

    /**
     * Orders by raw name only, whereas the host sorts by category first and then by translated
     * name.
     */
    @Override public int compareTo(KeyMapping o) { return name.compareTo(o.name); }
}
