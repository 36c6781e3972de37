/*
 * Checks on the client side that closing the ripperdoc after installing an OS sends exactly one
 * RipperdocPostFxPacket, that it is handled, and that the fade it starts hides the hotbar overlay
 * and then lets it show again. hotbarHidden builds a Pre render event for the vanilla hotbar,
 * posts it on the Forge event bus and reports whether a listener cancelled it.
 */
package com.zaldevia.gorilla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.zaldevia.GameSession;
import com.zaldevia.network.RipperdocPostFxPacket;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

// Installing an OS at the ripperdoc sends RipperdocPostFxPacket on close, and its client
// handler starts the black fade that hides the HUD overlays.
class RipperdocPostFxClientTest extends GameSession {
    RipperdocPostFxClientTest() {
        super(Side.CLIENT, "zaldevia-postfx");
    }

    private static boolean hotbarHidden() {
        Minecraft mc = Minecraft.m_91087_();
        RenderGuiOverlayEvent.Pre event = new RenderGuiOverlayEvent.Pre(mc.m_91268_(), new GuiGraphics(mc, mc.m_91269_().m_110104_()),
                0.0F, VanillaGuiOverlay.HOTBAR.type());
        // post returns true when a listener cancelled the event, which is how the fade hides the
        // hotbar.
        return MinecraftForge.EVENT_BUS.post(event);
    }

    @Test
    void postFxReachesTheClientWhenTheOsChanges() {
        // The first registered channel is the one whose sent log is searched for the packet.
        SimpleChannel channel = NetworkRegistry.channels().values().iterator().next();
        launcher.runLine("give project_zaldevia:sandevistan_apogee");
        assertTrue(launcher.runLine("/projectedgerunner ripperdoc").contains("=> 1"));
        // Clicking 47 and then 0 places the given OS in the ripperdoc before it is closed.
        launcher.runLine("click 47");
        launcher.runLine("click 0");
        launcher.runLine("tick 5");
        // While the ripperdoc is still open the hotbar is not hidden; the fade starts only after
        // close.
        assertFalse(hotbarHidden());

        // Clearing the log first means the one packet counted below came from close.
        channel.clearSent();
        launcher.runLine("close");
        List<SimpleChannel.Sent> postFx = channel.sent().stream().filter(s -> s.message() instanceof RipperdocPostFxPacket).toList();
        assertEquals(1, postFx.size());
        assertTrue(postFx.get(0).handled());
        launcher.runLine("tick 5");
        // Five ticks after close the hotbar event is cancelled.
        assertTrue(hotbarHidden());
        // The fade lasts 434 ticks in all.
        launcher.runLine("tick 430");
        // 5 + 430 = 435 ticks after close, one past the 434-tick fade, the hotbar renders again.
        assertFalse(hotbarHidden());
    }
}
