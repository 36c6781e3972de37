/*
 * Draws the client-side cyberpsychosis HUD and enforces the client half of control loss, driven by
 * values read from CyberpsychosisClientState. At the end of each client tick it advances that
 * state and the audio client. It then either clears input and steers the camera toward a target
 * yaw and pitch, or, when not locked, adds small random look jitter scaled by motor intensity.
 * After the GUI renders it draws status text, sensory glitch overlays, the episode overlay and
 * popups, each gated by CyberpsychosisHudConfig flags. While control is locked, key, mouse-button
 * and scroll events are cancelled (Escape keys excepted), and the three cameraGuide fields carry
 * smoothing state between locked ticks.
 */
package com.zaldevia.client.cyberpsychosis;

import com.zaldevia.client.HudLayoutConfig;
import com.zaldevia.client.WorldJoinLoadDebugProfiler;
import com.zaldevia.cyberpsychosis.CyberpsychosisFsm;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CyberpsychosisHudClient {
    /**
     * ARGB value with alpha in the top byte; every text line is drawn first in this color one
     * pixel down and right, then in its own color on top.
     */
    private static final int TEXT_SHADOW = 0x80101010;
    private static final ResourceLocation WARNING_SIGNAL_TEXTURE =
        ResourceLocation.m_214293_("project_zaldevia", "textures/gui/warning_signal.png");
    private static final ResourceLocation EYE_VEINS_TEXTURE =
        ResourceLocation.m_214293_("project_zaldevia", "textures/gui/eye_veins.png");
    /**
     * Pixel size of the eye veins image; renderEyeVeinsFullscreen scales by width/256 and
     * height/144 so the whole image covers the screen, e.g. a 512x288 GUI gives a scale of 2 on
     * both axes.
     */
    private static final int EYE_VEINS_TEXTURE_WIDTH = 256;
    private static final int EYE_VEINS_TEXTURE_HEIGHT = 144;
    /**
     * The warning texture is a 32x32 sheet holding four 16x16 frames in a 2x2 grid;
     * renderWarningSignalFrame selects one by quadrant index.
     */
    private static final int WARNING_TEXTURE_WIDTH = 32;
    private static final int WARNING_TEXTURE_HEIGHT = 32;
    private static final int WARNING_FRAME_SIZE = 16;
    private static final int WARNING_FRAME_COUNT = 4;
    private static final int WARNING_DRAW_SIZE = 16;
    /**
     * Angular slices in the pulse ring; each slice adds four triangles, so 96 slices make 384
     * triangles and 1152 vertices per frame.
     */
    private static final int RAMPAGE_PULSE_SEGMENTS = 96;
    /**
     * Length of one ring sweep in client ticks; at 20 ticks a second one sweep lasts 1.4 seconds.
     */
    private static final float RAMPAGE_PULSE_PERIOD_TICKS = 28.0f;
    /**
     * Smoothing state for applyControlLossCameraGuidance; while the flag is false the next locked
     * tick seeds yaw and pitch from the player's current view instead of old guided angles.
     */
    private static boolean cameraGuideInitialized = false;
    private static float cameraGuideYaw = 0.0f;
    private static float cameraGuidePitch = 0.0f;

    private CyberpsychosisHudClient() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        long zaldevia$scope = WorldJoinLoadDebugProfiler.beginSection("CyberpsychosisHudClient.onClientTick");
        try {
            // Forge fires the client tick in both phases; handling only END keeps the state, audio
            // and camera work to once per tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // State and audio are advanced before the lock check below, so that check reads values
            // after this tick's update.
            CyberpsychosisClientState.tick(mc);
            CyberpsychosisAudioClient.tick(mc);
            LocalPlayer player = mc.f_91074_;
            // While locked, input is cleared and the camera driven every tick; otherwise resetting
            // the flag makes the next lock start from wherever the player is looking.
            if (player != null && isControlLossActiveClient()) {
                enforceControlLossInput(mc, player);
                applyControlLossCameraGuidance(player);
            } else {
                cameraGuideInitialized = false;
            }

            if (player != null) {
                float motorFx = CyberpsychosisClientState.getLocalMotorFxIntensity();
                // Jitter runs only when unlocked, so it never fights the guided camera. Example:
                // motorFx 0.5 gives jitter 0.06 + 0.17 = 0.23, or 0.322 during an episode; the yaw
                // delta then lies within ±0.161 and the pitch delta within ±0.113.
                if (motorFx > 0.01f && !isControlLossActiveClient()) {
                    float jitter = 0.06f + (motorFx * 0.34f);
                    if (CyberpsychosisClientState.isLocalEpisodeActive()) {
                        jitter *= 1.4f;
                    }
                    float yawDelta = ((float) Math.random() - 0.5f) * jitter;
                    float pitchDelta = ((float) Math.random() - 0.5f) * jitter * 0.7f;
                    player.m_19884_(yawDelta, pitchDelta);
                }
            }
        } finally {
            WorldJoinLoadDebugProfiler.endSection("CyberpsychosisHudClient.onClientTick", zaldevia$scope);
        }
    }

    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        long zaldevia$scope = WorldJoinLoadDebugProfiler.beginSection("CyberpsychosisHudClient.onRenderGuiPost");
        try {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer player = mc.f_91074_;
            // With no local player there is no state to show, so nothing is drawn.
            if (player == null) {
                return;
            }

            CyberpsychosisHudConfig config = CyberpsychosisHudConfig.get();
            GuiGraphics graphics = event.getGuiGraphics();
            int width = event.getWindow().m_85445_();
            int height = event.getWindow().m_85446_();

            // Draw order sets layering: status text first, then the full-screen glitch layers over
            // it, then the episode overlay, and popups last so they sit on top; showEpisodeOverlay
            // gates both overlay passes.
            renderDiseaseStatus(graphics, width, height, config);
            if (config.showEpisodeOverlay) {
                renderSensoryFxOverlay(graphics, width, height);
            }
            if (config.showEpisodeOverlay) {
                renderEpisodeOverlay(graphics, width, height);
            }
            if (config.showPopups) {
                renderPopups(graphics, width, height);
            }
        } finally {
            WorldJoinLoadDebugProfiler.endSection("CyberpsychosisHudClient.onRenderGuiPost", zaldevia$scope);
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        long zaldevia$scope = WorldJoinLoadDebugProfiler.beginSection("CyberpsychosisHudClient.onClientLogout");
        try {
            // Shared client state is reset on logout, before any other world can be joined.
            CyberpsychosisClientState.clear();
        } finally {
            WorldJoinLoadDebugProfiler.endSection("CyberpsychosisHudClient.onClientLogout", zaldevia$scope);
        }
    }

    /**
     * Draws each active popup at its normalized screen position, enlarging text with phase and
     * fading it as expiry nears; phase 3 and above also gets a warning icon left of the text.
     */
    private static void renderPopups(GuiGraphics graphics, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        for (CyberpsychosisClientState.PopupMessage popup : CyberpsychosisClientState.popups()) {
            // A phase below 1 counts as 1; the text scale then steps 1.0, 1.08, 1.18, 1.3 and 1.45
            // for phases 1 through 5, with anything above 5 using 1.45.
            int phase = Math.max(1, popup.phase());
            float scale = phase >= 5 ? 1.45f : (phase >= 4 ? 1.3f : (phase >= 3 ? 1.18f : (phase >= 2 ? 1.08f : 1.0f)));
            boolean wantsWarningSignal = phase >= 3;
            boolean renderWarningSignal = wantsWarningSignal && WARNING_SIGNAL_TEXTURE != null;

            // Ticks left until expiry, never negative. Alpha takes the smaller of
            // remaining/duration and remaining/8, with duration floored at 1 to avoid dividing by
            // zero; e.g. duration 60 and 30 ticks left give min(0.5, 3.75) = 0.5, then a top byte
            // of 127.
            float remaining = Math.max(0.0f, popup.expiresAt() - CyberpsychosisClientState.getClientTicks());
            float age = remaining;
            float alpha = Mth.m_14036_(Math.min(age / Math.max(1.0f, popup.duration()), age / 8.0f), 0.25f, 1.0f);
            int color = ((int) (alpha * 255.0f) << 24) | 0x00FF3434;

            // Scaled text size in screen pixels; the position bounds use it so the whole scaled
            // string stays inside an 8 pixel margin, and Math.max(8, ...) keeps the upper bound
            // from falling below 8 when the text is wider than the screen.
            int scaledWidth = Math.max(1, Math.round(mc.f_91062_.m_92895_(popup.text()) * scale));
            int scaledHeight = Math.max(1, Math.round(mc.f_91062_.f_92401_ * scale));
            int x = Mth.m_14045_((int) Math.round(popup.xNorm() * width), 8, Math.max(8, width - scaledWidth - 8));
            int y = Mth.m_14045_((int) Math.round(popup.yNorm() * height), 8, Math.max(8, height - scaledHeight - 8));

            if (renderWarningSignal) {
                // The icon sits 6 pixels left of the icon-width gap before the text and 4 pixels
                // above it, with a 4 pixel screen margin; floorMod maps any quadrant, including
                // negatives such as -1, onto frames 0 to 3.
                int warningX = x - (WARNING_DRAW_SIZE + 6);
                int warningY = y - 4;
                warningX = Mth.m_14045_(warningX, 4, Math.max(4, width - WARNING_DRAW_SIZE - 4));
                warningY = Mth.m_14045_(warningY, 4, Math.max(4, height - WARNING_DRAW_SIZE - 4));
                int frame = Math.floorMod(popup.warningQuadrant(), WARNING_FRAME_COUNT);
                renderWarningSignalFrame(graphics, warningX, warningY, frame, alpha);
            }

            // After moving to (x, y) and scaling, text is drawn at 0,0 with its shadow at 1,1, so
            // the shadow offset grows with the scale; the last pose call restores the transform
            // for the next popup.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x, y, 0.0f);
            graphics.m_280168_().m_85841_(scale, scale, 1.0f);
            graphics.m_280056_(mc.f_91062_, popup.text(), 1, 1, TEXT_SHADOW, false);
            graphics.m_280056_(mc.f_91062_, popup.text(), 0, 0, color, false);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Frames are read column-first from the 2x2 sheet: 0 top-left, 1 bottom-left, 2 top-right, 3
     * bottom-right; e.g. quadrant 2 gives column 1, row 0, so u = 16 and v = 0. The alpha byte has
     * a lower bound of 48 so a fading icon stays faintly visible, and the tint is set back to
     * 1,1,1,1 afterwards for later draws.
     */
    private static void renderWarningSignalFrame(GuiGraphics graphics, int x, int y, int frameIndex, float alpha) {
        if (WARNING_SIGNAL_TEXTURE == null) {
            return;
        }

        int quadrant = Math.floorMod(frameIndex, WARNING_FRAME_COUNT);
        int column = quadrant / 2;
        int row = quadrant % 2;

        int u = column * WARNING_FRAME_SIZE;
        int v = row * WARNING_FRAME_SIZE;
        int alphaByte = Mth.m_14045_((int) (alpha * 255.0f), 48, 255);
        RenderSystem.enableBlend();
        graphics.m_280246_(1.0f, 1.0f, 1.0f, alphaByte / 255.0f);
        graphics.m_280163_(
            WARNING_SIGNAL_TEXTURE,
            x,
            y,
            u,
            v,
            WARNING_FRAME_SIZE,
            WARNING_FRAME_SIZE,
            WARNING_TEXTURE_WIDTH,
            WARNING_TEXTURE_HEIGHT
        );
        graphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Draws up to three text lines, header, transition and debug, each gated by its own config
     * flag and skipped when its HudLayoutConfig placement is disabled. Positions come from
     * HudLayoutConfig.resolve, given the measured text width and the font line height.
     */
    private static void renderDiseaseStatus(GuiGraphics graphics, int width, int height, CyberpsychosisHudConfig config) {
        Minecraft mc = Minecraft.m_91087_();

        int phase = CyberpsychosisClientState.getLocalPhase();
        // A phase of 0 or below hides the whole status block.
        if (phase <= 0) {
            return;
        }

        String title = "CYBERPSYCHOSIS " + toRoman(phase);
        // Only -1 and 1 name a trend; any other direction, including 0, reads ACTIVE. Example:
        // direction 1 with an ETA of 1300 ticks gives "WORSENING 01:05".
        String state = switch (CyberpsychosisClientState.getLocalTransitionDirection()) {
            case -1 -> "STABILIZING";
            case 1 -> "WORSENING";
            default -> "ACTIVE";
        };
        int etaTicks = CyberpsychosisClientState.getLocalTransitionEtaTicks();
        int terminalTicks = CyberpsychosisClientState.getLocalTerminalRemainingTicks();
        String detail = state + " " + formatTicks(etaTicks);

        // The terminal countdown replaces the ETA line only when phase is 5 or above, terminal
        // ticks remain and the state is worsening.
        if (phase >= 5 && terminalTicks > 0 && CyberpsychosisClientState.isLocalWorsening()) {
            detail = "TERMINAL WINDOW " + formatTicks(terminalTicks);
        }

        if (config.showStatusHeader) {
            HudLayoutConfig.HudElement element = HudLayoutConfig.HudElement.CYBER_STATUS_HEADER;
            HudLayoutConfig.ResolvedPlacement placement = HudLayoutConfig.resolve(
                element,
                width,
                height,
                mc.f_91062_.m_92895_(title),
                mc.f_91062_.f_92401_
            );
            if (placement.enabled()) {
                graphics.m_280056_(mc.f_91062_, title, placement.x() + 1, placement.y() + 1, TEXT_SHADOW, false);
                graphics.m_280056_(mc.f_91062_, title, placement.x(), placement.y(), 0xFFCF4040, false);
            }
        }

        if (config.showTransitionLine) {
            HudLayoutConfig.HudElement element = HudLayoutConfig.HudElement.CYBER_TRANSITION;
            HudLayoutConfig.ResolvedPlacement placement = HudLayoutConfig.resolve(
                element,
                width,
                height,
                mc.f_91062_.m_92895_(detail),
                mc.f_91062_.f_92401_
            );
            if (placement.enabled()) {
                graphics.m_280056_(mc.f_91062_, detail, placement.x() + 1, placement.y() + 1, TEXT_SHADOW, false);
                // The transition line switches to a second color while stabilizing.
                graphics.m_280056_(mc.f_91062_, detail, placement.x(), placement.y(), CyberpsychosisClientState.isLocalStabilizing() ? 0xFFE0B8B8 : 0xFFFF7676, false);
            }
        }

        // Raw values for tuning; timers pass through shortTimer, so Integer.MAX_VALUE prints INF,
        // and the cue reads kind/channel#seed only when one is present.
        if (config.showDebugValues) {
            CyberpsychosisFsm.CueWindow cue = CyberpsychosisClientState.getLocalLastCue();
            String cueDebug = cue != null && cue.present()
                ? cue.kind().name() + "/" + cue.channel().name() + "#" + cue.seed()
                : "none";
            String debug = "DEG="
                + CyberpsychosisClientState.getLocalDegradation()
                + " | PRS="
                + CyberpsychosisClientState.getLocalPressure()
                + " | ETA="
                + CyberpsychosisClientState.getLocalTransitionEtaTicks()
                + " | DIR="
                + CyberpsychosisClientState.getLocalTransitionDirection()
                + " | CTL="
                + CyberpsychosisClientState.getLocalControlState().name()
                + " | LOCK="
                + (isControlLossActiveClient() ? "ON" : "OFF")
                + " | T="
                + shortTimer(CyberpsychosisClientState.getLocalNextPopupTicks())
                + "/"
                + shortTimer(CyberpsychosisClientState.getLocalNextMisfireTicks())
                + "/"
                + shortTimer(CyberpsychosisClientState.getLocalNextDebuffTicks())
                + "/"
                + shortTimer(CyberpsychosisClientState.getLocalNextMotorLockTicks())
                + "/"
                + shortTimer(CyberpsychosisClientState.getLocalNextEpisodeTicks())
                + " | CH="
                + CyberpsychosisClientState.getDominantErrorChannel()
                + " | CUE="
                + cueDebug
                + " | AUD="
                + CyberpsychosisAudioClient.getDirectorState().name();
            HudLayoutConfig.HudElement element = HudLayoutConfig.HudElement.CYBER_DEBUG;
            HudLayoutConfig.ResolvedPlacement placement = HudLayoutConfig.resolve(
                element,
                width,
                height,
                mc.f_91062_.m_92895_(debug),
                mc.f_91062_.f_92401_
            );
            if (placement.enabled()) {
                graphics.m_280056_(mc.f_91062_, debug, placement.x() + 1, placement.y() + 1, TEXT_SHADOW, false);
                graphics.m_280056_(mc.f_91062_, debug, placement.x(), placement.y(), 0xFFE6AAAA, false);
            }
        }
    }

    /**
     * While locked, every key event except Escape is cancelled, so the pause menu can still open;
     * enforceControlLossInput in turn leaves a PauseScreen open.
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (!isControlLossActiveClient()) {
            return;
        }
        int key = event.getKey();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            return;
        }
        safeCancel(event);
    }

    /**
     * Mouse buttons, like scrolling below, are cancelled with no exception while locked.
     */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton event) {
        if (isControlLossActiveClient()) {
            safeCancel(event);
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (isControlLossActiveClient()) {
            safeCancel(event);
        }
    }

    /**
     * Outside the final rampage the episode overlay is a full-screen fill with zero RGB whose
     * alpha swings between 0.25 and 0.65 of full (bytes 63 to 165), with a sine period of about 39
     * ticks; in the final rampage the veins overlay replaces it.
     */
    private static void renderEpisodeOverlay(GuiGraphics graphics, int width, int height) {
        if (!CyberpsychosisClientState.isLocalEpisodeActive()) {
            return;
        }
        if (isFinalRampageVisual()) {
            renderRampageVeinsOverlay(graphics, width, height);
            return;
        }
        float pulse = 0.45f + 0.20f * (float) Math.sin(CyberpsychosisClientState.getClientTicks() * 0.16d);
        int alpha = Mth.m_14045_((int) (pulse * 255.0f), 0, 255);
        RenderSystem.enableBlend();
        graphics.m_280509_(0, 0, width, height, alpha << 24);
        RenderSystem.disableBlend();
    }

    /**
     * True only when an episode is active, the render phase is 5 or above and no terminal time
     * remains; renderSensoryFxOverlay returns early on the same test, so the veins show without
     * the glitch layers.
     */
    private static boolean isFinalRampageVisual() {
        return CyberpsychosisClientState.isLocalEpisodeActive()
            && CyberpsychosisClientState.getLocalRenderPhase() >= 5
            && CyberpsychosisClientState.getLocalTerminalRemainingTicks() <= 0;
    }

    /**
     * Blending is enabled around both the textured image and the pulse ring and disabled once both
     * are drawn.
     */
    private static void renderRampageVeinsOverlay(GuiGraphics graphics, int width, int height) {
        if (EYE_VEINS_TEXTURE == null) {
            return;
        }
        RenderSystem.enableBlend();
        renderEyeVeinsFullscreen(graphics, width, height);
        renderEyeVeinsPulse(width, height);
        RenderSystem.disableBlend();
    }

    /**
     * The scale maps the 256x144 texture onto the whole screen, so the image is drawn at 0,0 in
     * its own pixel size.
     */
    private static void renderEyeVeinsFullscreen(GuiGraphics graphics, int width, int height) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(
            width / (float) EYE_VEINS_TEXTURE_WIDTH,
            height / (float) EYE_VEINS_TEXTURE_HEIGHT,
            1.0f
        );
        graphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
        graphics.m_280163_(
            EYE_VEINS_TEXTURE,
            0,
            0,
            0.0f,
            0.0f,
            EYE_VEINS_TEXTURE_WIDTH,
            EYE_VEINS_TEXTURE_HEIGHT,
            EYE_VEINS_TEXTURE_WIDTH,
            EYE_VEINS_TEXTURE_HEIGHT
        );
        graphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Each 28-tick cycle, normalized runs from 0 to 1 and is eased with the smoothstep curve
     * x*x*(3-2x); progress = 1 - eased drives the ring from the corner distance toward 6% of it.
     * Example: a 400x240 screen gives center 200,120, maxRadius of about 233.2, minRadius about 14
     * and a half-width of about 23.3. alphaPeak starts each cycle at 0.26 and falls toward 0.16.
     */
    private static void renderEyeVeinsPulse(int width, int height) {
        float normalized = (CyberpsychosisClientState.getClientTicks() % RAMPAGE_PULSE_PERIOD_TICKS) / RAMPAGE_PULSE_PERIOD_TICKS;
        float eased = normalized * normalized * (3.0f - (2.0f * normalized));
        float progress = 1.0f - eased;

        float centerX = width * 0.5f;
        float centerY = height * 0.5f;
        float maxRadius = Mth.m_14116_(centerX * centerX + centerY * centerY);
        float minRadius = maxRadius * 0.06f;
        float radius = Mth.m_14179_(progress, minRadius, maxRadius);
        float half = Math.max(22.0f, maxRadius * 0.10f);

        float innerRadius = Math.max(0.0f, radius - half);
        float outerRadius = Math.min(maxRadius, radius + half);
        float alphaPeak = 0.16f + (1.0f - normalized) * 0.10f;
        // Inner and outer colors have zero alpha, so the ring is brightest at its middle radius
        // and fades out on both sides.
        int innerColor = colorFromRgbAndAlpha(0xFF7A7A, 0.0f);
        int midColor = colorFromRgbAndAlpha(0xFF8F8F, alphaPeak);
        int outerColor = colorFromRgbAndAlpha(0xFF7A7A, 0.0f);

        // The shader and texture slot 0 are set before building vertices because the ring samples
        // the veins image by screen position; the shader color is reset afterwards.
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, EYE_VEINS_TEXTURE);
        drawTexturedPulseRing(
            centerX,
            centerY,
            width,
            height,
            innerRadius,
            radius,
            outerRadius,
            innerColor,
            midColor,
            outerColor);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * For each slice, two triangles fill the inner band from innerRadius to midRadius and two fill
     * the outer band out to outerRadius, sharing the mid vertices so color peaks at midRadius and
     * blends to the edge colors. The whole ring goes into one buffer, sent with a single upload at
     * the end.
     */
    private static void drawTexturedPulseRing(
        float centerX,
        float centerY,
        int width,
        int height,
        float innerRadius,
        float midRadius,
        float outerRadius,
        int innerColor,
        int midColor,
        int outerColor
    ) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);

        for (int i = 0; i < RAMPAGE_PULSE_SEGMENTS; ++i) {
            // Slice i spans i/96 to (i+1)/96 of a full turn, 3.75 degrees each; the last slice
            // ends at 2π and so meets the first, closing the ring.
            double angle0 = (Math.PI * 2.0d * i) / RAMPAGE_PULSE_SEGMENTS;
            double angle1 = (Math.PI * 2.0d * (i + 1)) / RAMPAGE_PULSE_SEGMENTS;

            float cos0 = (float) Math.cos(angle0);
            float sin0 = (float) Math.sin(angle0);
            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);

            float x0inner = centerX + (cos0 * innerRadius);
            float y0inner = centerY + (sin0 * innerRadius);
            float x0mid = centerX + (cos0 * midRadius);
            float y0mid = centerY + (sin0 * midRadius);
            float x0outer = centerX + (cos0 * outerRadius);
            float y0outer = centerY + (sin0 * outerRadius);

            float x1inner = centerX + (cos1 * innerRadius);
            float y1inner = centerY + (sin1 * innerRadius);
            float x1mid = centerX + (cos1 * midRadius);
            float y1mid = centerY + (sin1 * midRadius);
            float x1outer = centerX + (cos1 * outerRadius);
            float y1outer = centerY + (sin1 * outerRadius);

            appendTexturedTriangle(buffer, width, height,
                x0inner, y0inner,
                x0mid, y0mid,
                x1mid, y1mid,
                innerColor, midColor, midColor);
            appendTexturedTriangle(buffer, width, height,
                x0inner, y0inner,
                x1mid, y1mid,
                x1inner, y1inner,
                innerColor, midColor, innerColor);

            appendTexturedTriangle(buffer, width, height,
                x0mid, y0mid,
                x0outer, y0outer,
                x1outer, y1outer,
                midColor, outerColor, outerColor);
            appendTexturedTriangle(buffer, width, height,
                x0mid, y0mid,
                x1outer, y1outer,
                x1mid, y1mid,
                midColor, outerColor, midColor);
        }

        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void appendTexturedTriangle(
        BufferBuilder buffer,
        int width,
        int height,
        float x0,
        float y0,
        float x1,
        float y1,
        float x2,
        float y2,
        int color0,
        int color1,
        int color2
    ) {
        appendTexturedVertex(buffer, width, height, x0, y0, color0);
        appendTexturedVertex(buffer, width, height, x1, y1, color1);
        appendTexturedVertex(buffer, width, height, x2, y2, color2);
    }

    /**
     * Unpacks ARGB: bits 16-23 red, 8-15 green, 0-7 blue and 24-31 alpha, each divided by 255. UV
     * is the screen position over screen size, so the ring shows the same part of the image that
     * lies under it; e.g. x = 300 on width 400 gives u = 0.75. Outer vertices can lie past the
     * screen edges, hence the 0..1 bounds, and max(1, size) avoids dividing by zero.
     */
    private static void appendTexturedVertex(BufferBuilder buffer, int width, int height, float x, float y, int color) {
        float r = ((color >> 16) & 255) / 255.0f;
        float g = ((color >> 8) & 255) / 255.0f;
        float b = (color & 255) / 255.0f;
        float a = ((color >> 24) & 255) / 255.0f;

        float u = x / Math.max(1.0f, width);
        float v = y / Math.max(1.0f, height);
        u = Mth.m_14036_(u, 0.0f, 1.0f);
        v = Mth.m_14036_(v, 0.0f, 1.0f);

        buffer
            .m_5483_(x, y, 0.0d)
            .m_7421_(u, v)
            .m_85950_(r, g, b, a)
            .m_5752_();
    }

    /**
     * Converts the fraction to a byte and places it in the top 8 bits, masking off any alpha
     * already in rgb; e.g. 0xFF8F8F with 0.26 gives 66 (0x42), so 0x42FF8F8F.
     */
    private static int colorFromRgbAndAlpha(int rgb, float alphaFraction) {
        int alpha = Mth.m_14045_((int) (alphaFraction * 255.0f), 0, 255);
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Layers glitch effects driven by four intensity channels and the episode flag, each layer
     * with its own 0.01 threshold: VHS tracking, scanlines, noise blocks, edge aberration strips,
     * a pulsing border frame and an episode strobe. Returns early in the final rampage, or when
     * every channel is at or below zero and no episode is active.
     */
    private static void renderSensoryFxOverlay(GuiGraphics graphics, int width, int height) {
        float visor = CyberpsychosisClientState.getLocalVisorFxIntensity();
        float system = CyberpsychosisClientState.getLocalSystemFxIntensity();
        float motor = CyberpsychosisClientState.getLocalMotorFxIntensity();
        float sync = CyberpsychosisClientState.getLocalSyncFxIntensity();
        int phase = Math.max(0, CyberpsychosisClientState.getLocalRenderPhase());
        boolean episode = CyberpsychosisClientState.isLocalEpisodeActive();

        if (isFinalRampageVisual()) {
            return;
        }

        if (visor <= 0f && system <= 0f && motor <= 0f && sync <= 0f && !episode) {
            return;
        }

        long ticks = CyberpsychosisClientState.getClientTicks();
        RenderSystem.enableBlend();

        renderVhsTrackingOverlay(graphics, width, height, phase, visor, system, sync, episode, ticks);

        if (visor > 0.01f || system > 0.01f || episode) {
            // Scanline spacing tightens with intensity: visor + system of 0 gives stride 6, a sum
            // of 1.0 gives 6 - 2 = 4, and a sum from about 1.82 up gives the floor of 2. The
            // tick-based offset scrolls the lines.
            int scanStride = Math.max(2, 6 - (int) Math.floor((visor + system) * 2.2f));
            int scanAlpha = Mth.m_14045_((int) (18f + visor * 72f + system * 52f + (episode ? 20f : 0f)), 0, 170);
            int scanColor = (scanAlpha << 24) | 0x11161D;
            int shift = (int) (ticks % scanStride);
            for (int y = shift; y < height; y += scanStride) {
                graphics.m_280509_(0, y, width, y + 1, scanColor);
            }
        }

        if (system > 0.01f || episode) {
            // Noise blocks use Math.random, so they land in new places every frame and flicker
            // rather than move. Count runs from 35 with no system intensity to 35 + 90 + 45 = 170
            // at full system during an episode; each block is cut off at the screen edge.
            int count = Mth.m_14045_((int) (35f + system * 90f + (episode ? 45f : 0f)), 12, 180);
            int maxW = Mth.m_14045_((int) (4f + system * 14f), 2, 20);
            int maxH = Mth.m_14045_((int) (2f + system * 9f), 1, 12);
            int baseAlpha = Mth.m_14045_((int) (28f + system * 92f + (episode ? 34f : 0f)), 0, 180);
            for (int i = 0; i < count; i++) {
                int x = (int) (Math.random() * width);
                int y = (int) (Math.random() * height);
                int w = 1 + (int) (Math.random() * maxW);
                int h = 1 + (int) (Math.random() * maxH);
                int alpha = Mth.m_14045_(baseAlpha + (int) (Math.random() * 40.0) - 20, 0, 220);
                int color = (alpha << 24) | 0x2A373F;
                graphics.m_280509_(x, y, Math.min(width, x + w), Math.min(height, y + h), color);
            }
        }

        if (sync > 0.01f || visor > 0.01f || episode) {
            // Aberration strips run down the left and right edges; the sign of sin(ticks * 0.22)
            // decides whether the left strip starts at row 0 or 1 and the right strip ends at
            // height or one row short, making the strips twitch by a pixel.
            float flip = (float) Math.sin(ticks * 0.22d);
            int shift = Mth.m_14045_((int) (1f + (sync + visor) * 4f + (episode ? 2f : 0f)), 1, 8);
            int aberrationAlpha = Mth.m_14045_((int) (18f + sync * 65f + visor * 44f + (episode ? 30f : 0f)), 0, 180);
            int left = (aberrationAlpha << 24) | 0x4A0F10;
            int right = (aberrationAlpha << 24) | 0x103C42;
            int topY = flip > 0f ? 0 : 1;
            graphics.m_280509_(0, topY, shift, height, left);
            graphics.m_280509_(width - shift, 0, width, height - topY, right);
        }

        if (sync > 0.01f || motor > 0.01f || episode) {
            // The border frame's alpha swings between 0.1 and 1.0 of its base; its thickness is 6
            // + (sync + motor) * 11 with bounds 4 and 22. Four fills draw top, bottom, left and
            // right, overlapping at the corners, and all are skipped when the alpha is 0.
            float pulse = 0.55f + 0.45f * (float) Math.sin(ticks * 0.15d);
            int edgeAlpha = Mth.m_14045_((int) ((sync * 46f + motor * 34f + (episode ? 48f : 0f)) * pulse), 0, 180);
            if (edgeAlpha > 0) {
                int edgeColor = (edgeAlpha << 24) | 0x120A0A;
                int band = Mth.m_14045_((int) (6f + (sync + motor) * 11f), 4, 22);
                graphics.m_280509_(0, 0, width, band, edgeColor);
                graphics.m_280509_(0, height - band, width, height, edgeColor);
                graphics.m_280509_(0, 0, band, height, edgeColor);
                graphics.m_280509_(width - band, 0, width, height, edgeColor);
            }
        }

        if (episode) {
            int strobeColor1 = 0x2C6C0202;
            int strobeColor2 = 0x16000000;
            // The strobe alternates between two full-screen colors every 4 ticks, an 8-tick cycle.
            int strobe = (ticks % 8) < 4 ? strobeColor1 : strobeColor2;
            graphics.m_280509_(0, 0, width, height, strobe);
        }

        RenderSystem.disableBlend();
    }

    /**
     * Builds a single strength from the highest of visor, system and sync, an episode bonus and a
     * phase weight, capped at 1. Example: peak 0.3 at phase 3 with no episode gives 0.354 + 0.08 +
     * 0.246 = 0.68. Requires phase 1 or above and either a peak above 0.01 or an active episode.
     */
    private static void renderVhsTrackingOverlay(
        GuiGraphics graphics,
        int width,
        int height,
        int phase,
        float visor,
        float system,
        float sync,
        boolean episode,
        long ticks
    ) {
        float peak = Math.max(visor, Math.max(system, sync));
        if (phase <= 0 || (peak <= 0.01f && !episode)) {
            return;
        }

        float phaseNorm = phase >= 5 ? 1.0f : (phase >= 4 ? 0.92f : (phase >= 3 ? 0.82f : (phase >= 2 ? 0.70f : 0.58f)));
        float strength = Math.min(1.0f, peak * 1.18f + (episode ? 0.34f : 0.08f) + (phaseNorm * 0.30f));

        // Scanlines fall every 3 pixels from phase 3 on, otherwise every 4, scrolling with the
        // tick offset.
        int scanStride = phase >= 3 ? 3 : 4;
        int scanAlpha = Mth.m_14045_((int) (18f + strength * 82f), 16, 132);
        int scanColor = (scanAlpha << 24) | 0x100C07;
        int scanOffset = (int) (ticks % scanStride);
        for (int y = scanOffset; y < height; y += scanStride) {
            graphics.m_280509_(0, y, width, y + 1, scanColor);
        }

        // Phase sets 2, 3 or 4 tear bands. Seeding from tick and band index moves the bands each
        // tick yet gives the same result for the same tick. The unsigned shifts read different bit
        // ranges for y, height and shift, and floorMod keeps each non-negative. Each band darkens
        // the full width at one third of its alpha, then adds tinted strips of width shift at both
        // sides.
        int tearBands = phase >= 4 ? 4 : (phase >= 2 ? 3 : 2);
        for (int i = 0; i < tearBands; i++) {
            // Hash tick and band index into a pseudo-random seed for position, height and shift
            long seed = ticks * -7046029254386353131L + (i * -4658895280553007687L);
            int y = Math.floorMod((int) (seed >>> 17), Math.max(1, height - 18));
            int h = 6 + Math.floorMod((int) (seed >>> 9), phase >= 3 ? 16 : 10);
            int shift = 4 + Math.floorMod((int) (seed >>> 25), phase >= 4 ? 14 : 8);
            int bandAlpha = Mth.m_14045_((int) (28f + strength * 86f), 20, 138);
            int redTint = (bandAlpha << 24) | 0x2A0606;
            int blueTint = (bandAlpha << 24) | 0x062A2A;
            int band = Math.min(height, y + h);
            graphics.m_280509_(0, y, width, band, (bandAlpha / 3 << 24) | 0x080706);
            graphics.m_280509_(0, y, Math.min(width, shift), band, redTint);
            graphics.m_280509_(Math.max(0, width - shift), y, width, band, blueTint);
        }

        // The roll bar moves down 6 pixels per tick; taking floorMod over height + bar height and
        // subtracting the bar height lets it enter from above the top edge, with its top clipped
        // to 0.
        int rollBandH = Mth.m_14045_((int) (12f + strength * 28f), 12, 42);
        int rollY = Math.floorMod((int) (ticks * 6L), Math.max(1, height + rollBandH)) - rollBandH;
        if (rollY < height) {
            int rollAlpha = Mth.m_14045_((int) (18f + strength * 76f), 14, 122);
            int rollColor = (rollAlpha << 24) | 0x381F10;
            graphics.m_280509_(0, Math.max(0, rollY), width, Math.min(height, rollY + rollBandH), rollColor);
        }

        // Particle streaks have no randomness: position, length and thickness are linear in ticks
        // and index, modulo screen size or a phase-based range, giving a steadily scrolling
        // pattern.
        int particles = Mth.m_14045_((int) (20f + strength * (phase >= 3 ? 150f : 84f)), 18, 170);
        for (int i = 0; i < particles; i++) {
            int px = Math.floorMod((int) ((ticks * 37L + (i * 53L))), Math.max(1, width));
            int py = Math.floorMod((int) ((ticks * 19L + (i * 29L))), Math.max(1, height));
            int len = 2 + Math.floorMod((int) ((ticks * 11L + (i * 7L))), phase >= 3 ? 24 : 12);
            int thickness = 1 + Math.floorMod((int) ((ticks * 13L + (i * 5L))), phase >= 3 ? 9 : 5);
            int particleAlpha = Mth.m_14045_((int) (18f + strength * 78f), 14, 112);
            int particleColor = (particleAlpha << 24) | 0x3A3426;
            graphics.m_280509_(px, py, Math.min(width, px + len), Math.min(height, py + thickness), particleColor);
        }

        // Fixed fringes mark both side edges, then a full-screen fog whose alpha runs from 10 to
        // 34 as strength goes from 0 to 1.
        int fringeW = Mth.m_14045_((int) (2f + strength * 7f), 2, 10);
        int fringeAlpha = Mth.m_14045_((int) (26f + strength * 86f), 18, 132);
        graphics.m_280509_(0, 0, fringeW, height, (fringeAlpha << 24) | 0x3B0505);
        graphics.m_280509_(Math.max(0, width - fringeW), 0, width, height, (fringeAlpha << 24) | 0x053B3B);

        int fogAlpha = (int) (10f + strength * 24f);
        graphics.m_280509_(0, 0, width, height, (fogAlpha << 24) | 0x0D0907);

        if (phase >= 1 || episode) {
            // The vertical sync jump bars show for 4 ticks out of every 14.
            boolean vSyncJump = (ticks % 14L) < 4L;
            if (vSyncJump) {
                int jump = Mth.m_14045_((int) (2f + strength * 8f), 2, 10);
                int jumpAlpha = Mth.m_14045_((int) (28f + strength * 70f), 20, 126);
                graphics.m_280509_(0, 0, width, jump, (jumpAlpha << 24) | 0x3A2A1A);
                graphics.m_280509_(0, Math.max(0, height - jump), width, height, (jumpAlpha << 24) | 0x1A2A3A);
            }
        }
    }

    /**
     * Converts at 20 ticks a second, treating negatives as 0; minutes do not wrap, e.g. 1300 ticks
     * gives 01:05 and 72000 ticks gives 60:00.
     */
    private static String formatTicks(int ticks) {
        int seconds = Math.max(0, ticks) / 20;
        int mins = seconds / 60;
        int secs = seconds % 60;
        return String.format("%02d:%02d", mins, secs);
    }

    /**
     * Integer.MAX_VALUE prints INF; negative values print 0.
     */
    private static String shortTimer(int ticks) {
        if (ticks >= Integer.MAX_VALUE) {
            return "INF";
        }
        return Integer.toString(Math.max(0, ticks));
    }

    /**
     * Phases outside 1 to 5 print "?"; renderDiseaseStatus passes only phases of 1 or more, so a
     * phase above 5 shows as "?".
     */
    private static String toRoman(int phase) {
        return switch (phase) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> "?";
        };
    }

    /**
     * The tick handler, the three input handlers and the debug line all read the lock through this
     * method.
     */
    private static boolean isControlLossActiveClient() {
        return CyberpsychosisClientState.isManualControlLocked();
    }

    /**
     * Runs every locked tick. It passes false to each listed binding and then to every non-null
     * binding in the full array, replaces any open screen other than a PauseScreen with null, and
     * on the player's input object sets two values to 0 and six flags to false.
     */
    private static void enforceControlLossInput(Minecraft mc, LocalPlayer player) {
        KeyMapping.m_90847_();

        if (mc.f_91066_ != null) {
            mc.f_91066_.f_92085_.m_7249_(false);
            mc.f_91066_.f_92087_.m_7249_(false);
            mc.f_91066_.f_92086_.m_7249_(false);
            mc.f_91066_.f_92088_.m_7249_(false);
            mc.f_91066_.f_92089_.m_7249_(false);
            mc.f_91066_.f_92091_.m_7249_(false);
            mc.f_91066_.f_92090_.m_7249_(false);
            mc.f_91066_.f_92096_.m_7249_(false);
            mc.f_91066_.f_92095_.m_7249_(false);
            mc.f_91066_.f_92097_.m_7249_(false);
            mc.f_91066_.f_92094_.m_7249_(false);
            mc.f_91066_.f_92093_.m_7249_(false);
            mc.f_91066_.f_92092_.m_7249_(false);
            mc.f_91066_.f_92098_.m_7249_(false);
            for (KeyMapping key : mc.f_91066_.f_92056_) {
                if (key != null) {
                    key.m_7249_(false);
                }
            }
        }

        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof PauseScreen)) {
            mc.m_91152_(null);
        }

        if (player.f_108618_ != null) {
            player.f_108618_.f_108567_ = 0.0f;
            player.f_108618_.f_108566_ = 0.0f;
            player.f_108618_.f_108572_ = false;
            player.f_108618_.f_108573_ = false;
            player.f_108618_.f_108568_ = false;
            player.f_108618_.f_108569_ = false;
            player.f_108618_.f_108570_ = false;
            player.f_108618_.f_108571_ = false;
        }
    }

    /**
     * The guided yaw and pitch are computed each tick from their previous values, the target and
     * fixed factors of 0.42 for yaw and 0.35 for pitch. The pitch target is held within ±85
     * degrees. A target within 0.001 of (0, 0) counts as unset and falls back to the player's own
     * angles, so the view holds instead of swinging to zero. The guided yaw is then written to
     * several player fields and the guided pitch to two, so all these angles agree after the tick.
     */
    private static void applyControlLossCameraGuidance(LocalPlayer player) {
        if (!cameraGuideInitialized) {
            cameraGuideYaw = player.m_146908_();
            cameraGuidePitch = player.m_146909_();
            cameraGuideInitialized = true;
        }

        float targetYaw = CyberpsychosisClientState.getLocalControlYaw();
        float targetPitch = Mth.m_14036_(CyberpsychosisClientState.getLocalControlPitch(), -85.0f, 85.0f);
        if (Math.abs(targetYaw) <= 0.001f && Math.abs(targetPitch) <= 0.001f) {
            targetYaw = player.m_6080_();
            targetPitch = Mth.m_14036_(player.m_146909_(), -85.0f, 85.0f);
        }

        float yawLerp = 0.42f;
        float pitchLerp = 0.35f;
        cameraGuideYaw = Mth.m_14189_(yawLerp, cameraGuideYaw, targetYaw);
        cameraGuidePitch = Mth.m_14179_(pitchLerp, cameraGuidePitch, targetPitch);

        player.m_146922_(cameraGuideYaw);
        player.m_146926_(cameraGuidePitch);
        player.m_5616_(cameraGuideYaw);
        player.f_20883_ = cameraGuideYaw;
        player.f_20884_ = cameraGuideYaw;
        player.f_19859_ = cameraGuideYaw;
        player.f_19860_ = cameraGuidePitch;
    }

    /**
     * Forge's setCanceled throws on an event that is not cancelable, so the check avoids that, and
     * a null event is ignored.
     */
    private static void safeCancel(Event event) {
        if (event != null && event.isCancelable()) {
            event.setCanceled(true);
        }
    }
}
