/*
 * Draws a debug column of the local temporal state from ClientTemporalFieldView in the HUD's
 * top-left corner. The enabled flag follows the server-supplied default in
 * ZaldeviaServerConfigClientState: it is read at login, read again when onServerDefaultSynced is
 * called, and forced off at logout.
 */
package com.zaldevia.client;

import com.zaldevia.sandevistan.TemporalLocalState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TemporalDebugOverlayClient {
    /**
     * Off until a login reads the default, so the overlay stays hidden outside a session.
     */
    private static boolean enabled = false;

    private TemporalDebugOverlayClient() {
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        enabled = ZaldeviaServerConfigClientState.isTemporalDebugOverlayDefault();
    }

    /**
     * The server's config sync arrives after the login event; the default it brings is taken then.
     */
    public static void onServerDefaultSynced() {
        enabled = ZaldeviaServerConfigClientState.isTemporalDebugOverlayDefault();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reset so nothing draws between sessions, until the next login or sync reads the default
        // again.
        enabled = false;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Tested before anything else, so a disabled overlay builds no strings each frame.
        if (!enabled) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            return;
        }

        TemporalLocalState state = ClientTemporalFieldView.getLocalState();
        List<String> lines = new ArrayList<>();
        // String.format uses the default locale, so the decimal separator in these three-decimal
        // values follows the user's locale.
        lines.add(String.format("Temporal worldSlow: %.3f", state.worldSlowPct()));
        lines.add(String.format("Temporal ownSlow: %.3f", state.ownSlowPct()));
        lines.add(String.format("Temporal effectiveSlow: %.3f", state.effectiveSlowPct()));
        lines.add(String.format("Temporal worldSpeed: %.3f", state.worldSpeedScale()));
        lines.add(String.format("Temporal effectiveSpeed: %.3f", state.effectiveSpeedScale()));
        lines.add("Temporal bubbles: " + state.affectingBubbleCount());
        lines.add("Temporal frozen: " + (state.frozen() ? "yes" : "no"));
        lines.add("Temporal sandeActive: " + (state.sandeActive() ? "yes" : "no"));
        lines.add("Temporal overlay: " + (state.selfOverlayActive() ? "yes" : "no"));
        lines.add("Temporal entityTint: " + (state.entityTintActive() ? "yes" : "no"));
        lines.add("Temporal stateRevision: " + state.stateRevision());
        lines.add("Temporal visualRevision: " + state.visualRevision());

        // Lines start at (8, 8) and each advances by f_92710_ + 2. With f_92710_ of 9, the twelve
        // lines start at y = 8, 19, and so on up to 129.
        int x = 8;
        int y = 8;
        for (String line : lines) {
            event.getGuiGraphics().m_280056_(mc.f_91062_, line, x, y, -1, true);
            y += mc.f_91062_.f_92710_ + 2;
        }
    }
}
