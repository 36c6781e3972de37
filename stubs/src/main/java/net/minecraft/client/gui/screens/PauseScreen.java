// Stand-in for the host's net.minecraft.client.gui.screens.PauseScreen, not the real class.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * Flag ignored; the host titles a hidden menu differently.
     */
    public PauseScreen(boolean showPauseMenu) { super(Component.m_237115_("menu.game")); }
}
