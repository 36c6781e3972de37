/*
 * Runs a timed full-screen black fade on the client. trigger starts a tick countdown, the client
 * tick handler lowers it once per tick end while not paused, and two GUI render handlers read it.
 * While the computed alpha is above zero, overlay rendering is cancelled and a black rectangle
 * with that alpha is drawn over the finished GUI.
 */
package com.zaldevia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RipperdocPostFxClient {
    private static final int FADE_IN_TICKS = 20;
    private static final int SOUND_TICKS = 394;
    private static final int FADE_OUT_TICKS = 20;
    /**
     * 20 + 394 + 20 = 434 ticks.
     */
    private static final int TOTAL_TICKS = FADE_IN_TICKS + SOUND_TICKS + FADE_OUT_TICKS;

    private static final int BLACK_RGB = 0x000000;

    /**
     * Shared by the tick and render handlers; 0 means idle.
     */
    private static int overlayTicksRemaining = 0;

    private RipperdocPostFxClient() {
    }

    /**
     * Calling this while a fade is running restarts the fade from the beginning.
     */
    public static void trigger() {
        // Start with cancel-overlays + black fade for ~22 seconds total.
        overlayTicksRemaining = TOTAL_TICKS;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The finally block ends the profiler section on every early return.
        long section = WorldJoinLoadDebugProfiler.beginSection("RipperdocPostFxClient.onClientTick");
        try {
            // Only the end phase counts, so the countdown drops by one per tick, not two.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            if (overlayTicksRemaining <= 0) {
                return;
            }

            // Pause behaviour: keep it stable while paused.
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.m_91104_()) {
                return;
            }

            overlayTicksRemaining--;
        } finally {
            WorldJoinLoadDebugProfiler.endSection("RipperdocPostFxClient.onClientTick", section);
        }
    }

    /**
     * HIGHEST priority, so the cancel happens before normal-priority listeners handle the overlay
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderOverlayPre(RenderGuiOverlayEvent.Pre event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("RipperdocPostFxClient.onRenderOverlayPre");
        try {
            if (!isOverlayActive()) {
                return;
            }

            // Hide the regular HUD overlays while the fade is visible.
            float alpha = computeAlpha(overlayTicksRemaining);
            // Right after trigger, ticksLeft is 434 and alpha is 0, so the HUD stays visible until
            // the first tick.
            if (alpha <= 0.0f) {
                return;
            }
            event.setCanceled(true);
        } finally {
            WorldJoinLoadDebugProfiler.endSection("RipperdocPostFxClient.onRenderOverlayPre", section);
        }
    }

    /**
     * LOWEST priority, so the quad is drawn after other post-GUI listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("RipperdocPostFxClient.onRenderGuiPost");
        try {
            if (!isOverlayActive()) {
                return;
            }

            float alpha = computeAlpha(overlayTicksRemaining);
            if (alpha <= 0.0f) {
                return;
            }

            // Alpha 0.05 gives (int) 12.75 = 12. That byte goes into the top 8 bits of an ARGB
            // color whose RGB is black.
            int alphaByte = Mth.m_14045_((int) (alpha * 255.0f), 0, 255);
            int color = (alphaByte << 24) | BLACK_RGB;

            // Paint a full-screen black quad in GUI space after the rest of the GUI has been drawn.
            event.getGuiGraphics().m_280509_(0, 0, event.getWindow().m_85445_(), event.getWindow().m_85446_(), color);
        } finally {
            WorldJoinLoadDebugProfiler.endSection("RipperdocPostFxClient.onRenderGuiPost", section);
        }
    }

    private static boolean isOverlayActive() {
        return overlayTicksRemaining > 0;
    }

    private static float computeAlpha(int ticksLeft) {
        // 0..FADE_IN: fade in
        // middle: full black
        // last FADE_OUT: fade out
        int t = TOTAL_TICKS - ticksLeft; // elapsed
        // For example, ticksLeft 433 gives t = 1 and alpha 0.05. Fade-out starts at t = 414
        // (ticksLeft 20) with alpha 1 and reaches 0.05 at ticksLeft 1, after which the overlay is
        // inactive.
        if (t < FADE_IN_TICKS) {
            return (float) t / Math.max(1, FADE_IN_TICKS);
        }
        int fadeOutStart = TOTAL_TICKS - FADE_OUT_TICKS;
        if (t >= fadeOutStart) {
            float fo = (float) (t - fadeOutStart) / Math.max(1, FADE_OUT_TICKS);
            return Math.max(0.0f, 1.0f - fo);
        }
        return 1.0f;
    }
}
