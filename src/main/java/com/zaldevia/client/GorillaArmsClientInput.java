/*
 * Gates the local player's input while the er_ga_state scoreboard score is positive. At the end of
 * each client tick, it sends the use key's held state to the server through CyberpunkNetwork, but
 * only when that state changes, and while locked it pins the selected hotbar slot. While locked,
 * scroll events are cancelled unless FaceCyberwareClient claims the scroll for zoom. Presses of
 * three specific key mappings are cleared, and presses of hotbar keys put the pinned slot back.
 * The two static fields are shared by all handlers and are reset on logout and whenever the client
 * has no player or options.
 */
package com.zaldevia.client;

import com.zaldevia.network.CyberpunkNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GorillaArmsClientInput {
    /**
     * Last held state sent to the server; comparing against it means only changes are sent.
     */
    private static boolean lastUseHeld = false;
    /**
     * Pinned hotbar index from 0 to 8, or -1 while not locked or not yet captured.
     */
    private static int lockedHotbarSlot = -1;

    private GorillaArmsClientInput() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The profiler section is closed in finally, so every early return still ends it.
        long section = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsClientInput.onClientTick");
        try {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91066_ == null) {
            // Resetting here means a later session starts with no pinned slot and with the first
            // use press treated as a change.
            lastUseHeld = false;
            lockedHotbarSlot = -1;
            return;
        }

        // Reads as not held whenever mc.f_91080_ is non-null, so opening it while the key is down
        // sends false once.
        boolean held = mc.f_91080_ == null && mc.f_91066_.f_92095_.m_90857_();
        // Holding the key for 20 ticks sends true once, and releasing it then sends false once.
        if (held != lastUseHeld) {
            lastUseHeld = held;
            CyberpunkNetwork.sendGorillaGrabInput(held);
        }

        boolean locked = isGorillaArmsInputLocked(mc.f_91074_);
        if (!locked) {
            // Clearing the pin on unlock lets the next lock capture whatever slot is selected at
            // that moment.
            lockedHotbarSlot = -1;
            return;
        }

        // On the first locked tick, the current slot is recorded after clamping to 0..8 and is not
        // forced yet; the pin is only enforced from the next tick on.
        if (lockedHotbarSlot < 0 || lockedHotbarSlot > 8) {
            lockedHotbarSlot = Math.max(0, Math.min(8, mc.f_91074_.m_150109_().f_35977_));
            return;
        }

        if (mc.f_91074_.m_150109_().f_35977_ != lockedHotbarSlot) {
            // On later locked ticks, any change of the selected slot is undone back to the pinned
            // index.
            mc.f_91074_.m_150109_().f_35977_ = lockedHotbarSlot;
        }
        } finally {
            WorldJoinLoadDebugProfiler.endSection("GorillaArmsClientInput.onClientTick", section);
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsClientInput.onMouseScroll");
        try {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }

        // Scroll is blocked only while locked, and zoom capture takes priority over the lock.
        if (isGorillaArmsInputLocked(mc.f_91074_)
                && !FaceCyberwareClient.shouldCaptureScrollForZoom(mc, mc.f_91074_)) {
            event.setCanceled(true);
        }
        } finally {
            WorldJoinLoadDebugProfiler.endSection("GorillaArmsClientInput.onMouseScroll", section);
        }
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsClientInput.onKeyInput");
        try {
        // Only press and repeat actions are handled; releases pass through untouched.
        if (event.getAction() != GLFW.GLFW_PRESS && event.getAction() != GLFW.GLFW_REPEAT) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91066_ == null) {
            return;
        }
        if (!isGorillaArmsInputLocked(mc.f_91074_)) {
            return;
        }

        // The first of the three mappings that matches the key is reset with m_7249_(false) and
        // handling stops, so at most one of them is cleared per event.
        if (mc.f_91066_.f_92094_.m_90832_(event.getKey(), event.getScanCode())) {
            mc.f_91066_.f_92094_.m_7249_(false);
            return;
        }
        if (mc.f_91066_.f_92093_.m_90832_(event.getKey(), event.getScanCode())) {
            mc.f_91066_.f_92093_.m_7249_(false);
            return;
        }
        if (mc.f_91066_.f_92097_.m_90832_(event.getKey(), event.getScanCode())) {
            mc.f_91066_.f_92097_.m_7249_(false);
            return;
        }

        KeyMapping[] hotbarKeys = mc.f_91066_.f_92056_;
        if (hotbarKeys == null) {
            return;
        }
        for (KeyMapping key : hotbarKeys) {
            if (key != null && key.m_90832_(event.getKey(), event.getScanCode())) {
                // If a slot is already pinned, the selection is restored at once; otherwise the
                // current slot is captured, just as on the first locked tick.
                if (lockedHotbarSlot >= 0 && lockedHotbarSlot <= 8) {
                    mc.f_91074_.m_150109_().f_35977_ = lockedHotbarSlot;
                } else {
                    lockedHotbarSlot = Math.max(0, Math.min(8, mc.f_91074_.m_150109_().f_35977_));
                }
                return;
            }
        }
        } finally {
            WorldJoinLoadDebugProfiler.endSection("GorillaArmsClientInput.onKeyInput", section);
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsClientInput.onClientLogout");
        try {
        lastUseHeld = false;
        lockedHotbarSlot = -1;
        } finally {
            WorldJoinLoadDebugProfiler.endSection("GorillaArmsClientInput.onClientLogout", section);
        }
    }

    /**
     * Returns false when any link is missing: the level, the scoreboard, the objective, or a score
     * for the player's scoreboard name. Otherwise it returns whether the score is above 0.
     */
    private static boolean isGorillaArmsInputLocked(LocalPlayer player) {
        if (player == null || player.m_9236_() == null) {
            return false;
        }
        Scoreboard scoreboard = player.m_9236_().m_6188_();
        if (scoreboard == null) {
            return false;
        }

        Objective stateObjective = scoreboard.m_83477_("er_ga_state");
        if (stateObjective == null) {
            return false;
        }

        String scoreboardName = player.m_6302_();
        if (!scoreboard.m_83461_(scoreboardName, stateObjective)) {
            return false;
        }

        int state = scoreboard.m_83471_(scoreboardName, stateObjective).m_83400_();
        return state > 0;
    }
}
