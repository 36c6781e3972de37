// Stand-in for the host's net.minecraft.client.gui.Gui, not the real class.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    public Component standinOverlayMessage;

    public Gui(Minecraft minecraft) { }

    /** The action bar line the player sees, printed like the other messages. */
    public void m_93063_(Component message, boolean animateColor) {
        this.standinOverlayMessage = message;
        System.out.println("[action bar] " + message.getString());
    }
}
