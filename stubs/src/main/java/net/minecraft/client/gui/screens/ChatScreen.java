// Stand-in for the host's net.minecraft.client.gui.screens.ChatScreen, not the real class.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    /**
     * The initial text is dropped; the host pre-fills the input.
     */
    public ChatScreen(String initial) { super(Component.m_237115_("chat_screen.title")); }
}
