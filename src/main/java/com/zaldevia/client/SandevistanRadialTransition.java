/*
 * Animates a radial reveal value between 0 and 1 on the client whenever the server-confirmed
 * active state changes. onAuthoritativeState filters syncs by revision. startTransition then
 * records a start reveal, a target reveal and a duration scaled by the distance to cover.
 * resolveLinearProgress measures elapsed level ticks against that duration, and easeOutCubic
 * shapes the result. onClientTick ends the transition once progress reaches 1, but while
 * activating it waits until SandevistanScreenTintEvents reports its fullscreen alpha has reached
 * the sustained level. All state is static and is cleared by reset on login, on logout, or when
 * the level or player is missing.
 */
package com.zaldevia.client;

import com.zaldevia.ZaldeviaMod;

import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SandevistanRadialTransition {
    /**
     * A full 0-to-1 transition lasts 8 ticks, and partial transitions scale this down. For
     * example, a reveal of 0.5 reversing to 0 takes 4 ticks.
     */
    private static final float BASE_DURATION_TICKS = 8.0F;
    private static final float MIN_DURATION_TICKS = 1.0F;
    /**
     * During activation the reveal is floored at this value so the radial overlay is drawn from
     * the first frame; renderRadialOverlay skips any reveal at or below 0.001.
     */
    private static final float MIN_VISIBLE_ACTIVATION_REVEAL = 0.015F;
    /**
     * Read once at class load from a JVM system property, and off unless that property is "true".
     */
    private static final boolean DEBUG_LOGS = Boolean.getBoolean("project_zaldevia.sandevistanRadialDebug");

    /**
     * Last active state accepted from an authoritative sync; while no transition runs,
     * resolveReveal returns exactly 1 or 0 from it.
     */
    private static boolean confirmedLocalActive = false;
    private static boolean running = false;
    private static boolean activating = false;
    /**
     * Level game time at which the running transition started; progress is measured against it.
     */
    private static long startedAtTick = 0L;
    private static float durationTicks = BASE_DURATION_TICKS;
    private static float startReveal = 0.0F;
    private static float endReveal = 0.0F;
    /**
     * Highest revision accepted so far; syncs with a lower revision are dropped. reset puts it
     * back to 0 so a new session accepts revisions from the start.
     */
    private static int lastAuthoritativeRevision = 0;

    private SandevistanRadialTransition() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("SandevistanRadialTransition.onClientTick");
        try {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // Without a level or player there is no game-time clock to measure progress, so all
            // state is cleared, including the revision.
            if (mc.f_91073_ == null || mc.f_91074_ == null) {
                reset();
                return;
            }
            if (mc.m_91104_()) {
                return;
            }

            if (!running) {
                return;
            }
            // Passing 0 as partial tick counts whole ticks only. An activation that has run its
            // duration holds at full reveal until the tint fade-in is ready, because the
            // fullscreen tint is drawn only when the radial overlay is not, and finishing early
            // would leave a gap.
            if (resolveLinearProgress(mc, 0.0F) >= 1.0F) {
                if (activating && !SandevistanScreenTintEvents.isSustainedAlphaReadyForRadialHandoff()) {
                    return;
                }
                finishTransition();
            }
        } finally {
            WorldJoinLoadDebugProfiler.endSection("SandevistanRadialTransition.onClientTick", section);
        }
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("SandevistanRadialTransition.onClientLogin");
        try {
            reset();
        } finally {
            WorldJoinLoadDebugProfiler.endSection("SandevistanRadialTransition.onClientLogin", section);
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        long section = WorldJoinLoadDebugProfiler.beginSection("SandevistanRadialTransition.onClientLogout");
        try {
            reset();
        } finally {
            WorldJoinLoadDebugProfiler.endSection("SandevistanRadialTransition.onClientLogout", section);
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isActivating() {
        return running && activating;
    }

    /**
     * The result is clamped to 0..1. During a forward activation it is at least
     * MIN_VISIBLE_ACTIVATION_REVEAL, even at progress 0.
     */
    public static float currentReveal(Minecraft mc, float partialTick) {
        float reveal = resolveReveal(mc, partialTick);
        if (running && activating && endReveal > startReveal) {
            reveal = Math.max(MIN_VISIBLE_ACTIVATION_REVEAL, reveal);
        }
        return Mth.m_14036_(reveal, 0.0F, 1.0F);
    }

    /**
     * The radial overlay uses the tint's sustained alpha while running, with no fade of its own.
     */
    public static float currentAlpha() {
        return running ? SandevistanScreenTintEvents.TARGET_ALPHA : 0.0F;
    }

    /**
     * Revisions older than the last accepted one are ignored. An equal revision is still
     * processed, but it returns early when the state is unchanged.
     */
    public static void onAuthoritativeState(boolean active, int revision) {
        if (revision < lastAuthoritativeRevision) {
            if (DEBUG_LOGS) {
                log("stale authoritative sync", resolveRouteLabel(Minecraft.m_91087_()), currentReveal(Minecraft.m_91087_(), 0.0F), currentAlpha());
            }
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A revision-0 sync that arrives before any numbered sync and while idle sets the state
        // directly without animating. It also leaves lastAuthoritativeRevision at 0.
        if (revision == 0 && lastAuthoritativeRevision == 0 && !running) {
            confirmedLocalActive = active;
            activating = active;
            startReveal = active ? 1.0F : 0.0F;
            endReveal = startReveal;
            durationTicks = BASE_DURATION_TICKS;
            return;
        }
        lastAuthoritativeRevision = revision;
        // Same state as already confirmed: the revision is recorded and nothing else changes.
        if (active == confirmedLocalActive) {
            return;
        }
        // With no level there is no clock for the animation, so the state snaps to its target.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            confirmedLocalActive = active;
            running = false;
            activating = active;
            startReveal = active ? 1.0F : 0.0F;
            endReveal = startReveal;
            durationTicks = BASE_DURATION_TICKS;
            return;
        }
        // startTransition reads the shown reveal from confirmedLocalActive when idle, so
        // confirmedLocalActive must be updated only after this call.
        startTransition(mc, active);
        confirmedLocalActive = active;
    }

    public static void debugRender(String route, float reveal, float alpha) {
        if (!DEBUG_LOGS) {
            return;
        }
        log(resolveRenderPhase(route), route, reveal, alpha);
    }

    /**
     * Starts from the reveal currently shown, so reversing mid-transition continues from the same
     * point. A change of at most 0.001 is applied at once with no animation.
     */
    private static void startTransition(Minecraft mc, boolean targetActive) {
        float currentReveal = resolveReveal(mc, 0.0F);
        float targetReveal = targetActive ? 1.0F : 0.0F;
        float distance = Math.abs(targetReveal - currentReveal);
        activating = targetActive;
        if (distance <= 0.001F || mc.f_91073_ == null) {
            running = false;
            startReveal = targetReveal;
            endReveal = targetReveal;
            durationTicks = MIN_DURATION_TICKS;
            return;
        }
        running = true;
        startReveal = currentReveal;
        endReveal = targetReveal;
        // Example: an eased reveal of 0.75 reversing to 0 lasts 8 × 0.75 = 6 ticks. A distance of
        // 0.05 gives 0.4 ticks, which is raised to 1.
        durationTicks = Math.max(MIN_DURATION_TICKS, BASE_DURATION_TICKS * distance);
        startedAtTick = mc.f_91073_.m_46467_();
        log(targetActive ? "start activate" : "start deactivate", resolveRouteLabel(mc), currentReveal, currentAlpha());
    }

    /**
     * While idle the value is exactly 1 or 0 from the confirmed state. While running it moves from
     * startReveal toward endReveal by the eased progress.
     */
    private static float resolveReveal(Minecraft mc, float partialTick) {
        if (!running) {
            return confirmedLocalActive ? 1.0F : 0.0F;
        }
        float eased = resolveEasedProgress(mc, partialTick);
        return Mth.m_14179_(eased, startReveal, endReveal);
    }

    /**
     * Idle counts as complete (1). Otherwise progress is elapsed ticks plus the non-negative
     * partial tick, divided by a duration floored at 1. Example: duration 4.8, 2 ticks elapsed,
     * partial 0.4 gives 2.4 / 4.8 = 0.5.
     */
    private static float resolveLinearProgress(Minecraft mc, float partialTick) {
        if (!running || mc.f_91073_ == null) {
            return 1.0F;
        }
        float elapsedTicks = (float) (mc.f_91073_.m_46467_() - startedAtTick) + Math.max(0.0F, partialTick);
        return Mth.m_14036_(elapsedTicks / Math.max(1.0F, durationTicks), 0.0F, 1.0F);
    }

    private static float resolveEasedProgress(Minecraft mc, float partialTick) {
        return easeOutCubic(resolveLinearProgress(mc, partialTick));
    }

    /**
     * Fast start and slow finish: an input of 0.5 gives 1 − 0.5³ = 0.875.
     */
    private static float easeOutCubic(float value) {
        float inv = 1.0F - value;
        return 1.0F - (inv * inv * inv);
    }

    /**
     * After this, the reveal comes from confirmedLocalActive again, and endReveal is left
     * unchanged.
     */
    private static void finishTransition() {
        running = false;
        activating = confirmedLocalActive;
        startReveal = endReveal;
        durationTicks = BASE_DURATION_TICKS;
    }

    private static void reset() {
        confirmedLocalActive = false;
        running = false;
        activating = false;
        startedAtTick = 0L;
        durationTicks = BASE_DURATION_TICKS;
        startReveal = 0.0F;
        endReveal = 0.0F;
        lastAuthoritativeRevision = 0;
    }

    /**
     * Label used only in debug logs. A shadow pass counts as unavailable.
     */
    private static String resolveRouteLabel(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null || ShaderCompat.isRenderingShadowPass()) {
            return "world_unavailable";
        }
        return mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON
            ? "world_first_person"
            : "world_third_person";
    }

    /**
     * Any route not listed, including the "screen" route passed from SandevistanScreenTintEvents,
     * is logged as world_unavailable.
     */
    private static String resolveRenderPhase(String route) {
        return switch (route) {
            case "world_first_person" -> "radial draw first_person";
            case "world_third_person" -> "radial draw third_person";
            default -> "radial draw world_unavailable";
        };
    }

    private static void log(String phase, String route, float reveal, float alpha) {
        if (!DEBUG_LOGS) {
            return;
        }
        ZaldeviaMod.LOGGER.info(
            "[Cyberpunk/Sandevistan/Radial] {} route={} reveal={} alpha={} running={} activating={}",
            phase,
            route,
            format(reveal),
            format(alpha),
            running,
            activating
        );
    }

    /**
     * Locale.ROOT keeps the decimal point the same whatever the user's locale; the value is
     * printed with three decimals.
     */
    private static String format(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
