// Stand-in for the host's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay, not the real class.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;

public enum VanillaGuiOverlay {
    VIGNETTE, SPYGLASS, HELMET, FROSTBITE, PORTAL, HOTBAR, CROSSHAIR, BOSS_EVENT_PROGRESS, PLAYER_HEALTH, ARMOR_LEVEL, FOOD_LEVEL,
    AIR_LEVEL, MOUNT_HEALTH, JUMP_BAR, EXPERIENCE_BAR, ITEM_NAME, SLEEP_FADE, POTION_ICONS, DEBUG_TEXT, FPS_GRAPH, RECORD_OVERLAY,
    TITLE_TEXT, SUBTITLES, SCOREBOARD, CHAT_PANEL, PLAYER_LIST;

    /**
     * Only a string id here; Forge's also carries a renderer.
     */
    private final NamedGuiOverlay type = new NamedGuiOverlay("minecraft:" + name().toLowerCase(Locale.ROOT));

    public NamedGuiOverlay type() { return type; }
}
