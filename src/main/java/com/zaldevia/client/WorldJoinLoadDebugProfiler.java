/*
 * Times named code sections during a bounded window that starts when the client logs in to a
 * world, and writes the results to the mod logger, but only when a JVM system property turns it
 * on. A login event starts a session and clears the per-section stats. Callers bracket work with
 * beginSection and endSection, passing the returned start time back. Each END-phase client tick
 * advances the window, logs a ranked summary at every interval, and closes the session once the
 * window is used up; a logout closes it early. All state lives in static fields, and only the
 * stats map is a concurrent collection.
 */
package com.zaldevia.client;

import com.zaldevia.ZaldeviaMod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldJoinLoadDebugProfiler {
    /**
     * Every setting is read once, when the class loads, from JVM system properties. ENABLED stays
     * false unless the property holds "true" in any letter case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("project_zaldevia.worldJoinDebug.enabled");
    private static final int WINDOW_TICKS = Integer.getInteger("project_zaldevia.worldJoinDebug.windowTicks", 400);
    private static final int SUMMARY_INTERVAL_TICKS = Integer.getInteger("project_zaldevia.worldJoinDebug.summaryIntervalTicks", 20);
    private static final int TOP_SECTIONS = Integer.getInteger("project_zaldevia.worldJoinDebug.topSections", 14);
    /**
     * The default of 6_000_000 ns is 6 ms; a single call at or above this may be logged as slow.
     */
    private static final long SLOW_CALL_NS = Long.getLong("project_zaldevia.worldJoinDebug.slowCallNs", 6_000_000L);

    /**
     * Keyed by section name and cleared at each session start, so counts never carry over from one
     * login to the next.
     */
    private static final Map<String, SectionStats> SECTION_STATS = new ConcurrentHashMap<>();

    private static boolean sessionActive;
    /**
     * Incremented by every startSession, so the first session logs as #1 and later logins can be
     * told apart in the log.
     */
    private static long sessionId;
    private static long sessionStartNs;
    private static int sessionTicks;
    /**
     * Each endSection adds its own elapsed time here, so nested or overlapping sections are
     * counted more than once and this total can exceed the session's wall time.
     */
    private static long totalMeasuredNs;
    private static String sessionReason = "";

    private WorldJoinLoadDebugProfiler() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * Returns 0 whenever nothing should be measured, and endSection skips any start of 0 or less.
     * Callers can therefore always pair the two calls without checking isEnabled first.
     */
    public static long beginSection(String section) {
        if (!ENABLED || !sessionActive || section == null || section.isBlank()) {
            return 0L;
        }
        return System.nanoTime();
    }

    public static void endSection(String section, long startNs) {
        if (!ENABLED || !sessionActive || startNs <= 0L || section == null || section.isBlank()) {
            return;
        }
        // A negative difference is clamped to zero so the totals never shrink.
        long elapsed = Math.max(0L, System.nanoTime() - startNs);
        totalMeasuredNs += elapsed;

        SectionStats stats = SECTION_STATS.computeIfAbsent(section, ignored -> new SectionStats());
        // record returns true only for a section's first four slow calls in a session, which caps
        // the slow-call log lines per section.
        boolean logSlow = stats.record(elapsed);
        if (logSlow) {
            ZaldeviaMod.LOGGER.info("[CYBERPUNK-WORLD-JOIN] slow section={} elapsed={}ms calls={} avg={}us",
                section,
                formatMs(elapsed),
                stats.calls,
                formatMicros(stats.averageNs()));
        }
    }

    public static void markPhase(String phase) {
        if (!ENABLED || !sessionActive || phase == null || phase.isBlank()) {
            return;
        }
        // Measured from session start; for example, a phase marked 1.5 s after login logs
        // t=1500.000ms.
        long elapsed = Math.max(0L, System.nanoTime() - sessionStartNs);
        ZaldeviaMod.LOGGER.info("[CYBERPUNK-WORLD-JOIN] phase session=#{} t={}ms {}",
            sessionId,
            formatMs(elapsed),
            phase);
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        if (!ENABLED) {
            return;
        }
        // A second login while a session is running restarts it without a final summary for the
        // old one, because startSession never calls stopSession.
        startSession("client_login_event");
        markPhase("ClientPlayerNetworkEvent.LoggingIn");
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (!ENABLED || !sessionActive) {
            return;
        }
        markPhase("ClientPlayerNetworkEvent.LoggingOut");
        stopSession("client_logout_event", true);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is counted, so each client tick advances the window once.
        if (!ENABLED || event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!sessionActive) {
            return;
        }

        sessionTicks++;
        // startSession resets the counter to 0, so a value of 1 means this is the first tick of
        // the session.
        if (sessionTicks == 1) {
            markPhase("First END client tick");
        }

        // With the default of 20, an interim summary is logged every 20 ticks. The max(1, ...)
        // keeps a zero or negative setting from causing a modulo by zero.
        if (sessionTicks % Math.max(1, SUMMARY_INTERVAL_TICKS) == 0) {
            logSummary(false);
        }

        // The measurement window always lasts at least 40 ticks.
        if (sessionTicks >= Math.max(40, WINDOW_TICKS)) {
            // With the default of 400 ticks, tick 400 first logs an interim summary because 400 %
            // 20 == 0, and then logs the final one here.
            stopSession("window_complete", true);
        }
    }

    private static void startSession(String reason) {
        sessionActive = true;
        sessionId++;
        sessionStartNs = System.nanoTime();
        sessionTicks = 0;
        totalMeasuredNs = 0L;
        sessionReason = reason == null ? "unknown" : reason;

        // Cleared after the counters are reset, so the session starts with no stats.
        SECTION_STATS.clear();

        ZaldeviaMod.LOGGER.info(
            "[CYBERPUNK-WORLD-JOIN] session START #{} reason={} windowTicks={} summaryEvery={} top={} slowNs={}",
            sessionId,
            sessionReason,
            WINDOW_TICKS,
            SUMMARY_INTERVAL_TICKS,
            TOP_SECTIONS,
            SLOW_CALL_NS
        );
    }

    /**
     * Returns early when no session is running, so a repeated stop logs nothing.
     */
    private static void stopSession(String reason, boolean printSummary) {
        if (!sessionActive) {
            return;
        }

        if (printSummary) {
            logSummary(true);
        }

        long elapsed = Math.max(0L, System.nanoTime() - sessionStartNs);
        ZaldeviaMod.LOGGER.info("[CYBERPUNK-WORLD-JOIN] session END #{} reason={} elapsed={}ms ticks={} measured={}ms sections={}",
            sessionId,
            reason,
            formatMs(elapsed),
            sessionTicks,
            formatMs(totalMeasuredNs),
            SECTION_STATS.size());

        // From here on, beginSection returns 0 and endSection ignores its calls. A section begun
        // before the stop and ended after it is therefore dropped.
        sessionActive = false;
        sessionReason = "";
    }

    private static void logSummary(boolean fin) {
        List<Map.Entry<String, SectionStats>> ranking = new ArrayList<>(SECTION_STATS.entrySet());
        // Ranked by total time, highest first, so a section with many cheap calls can outrank one
        // with a few slow calls.
        ranking.sort(Comparator.comparingLong((Map.Entry<String, SectionStats> it) -> it.getValue().totalNs).reversed());

        // The requested count is raised to at least 1 and capped by the number of sections. An
        // empty map gives a limit of 0 and an empty top=[] list.
        int limit = Math.min(Math.max(1, TOP_SECTIONS), ranking.size());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < limit; i++) {
            Map.Entry<String, SectionStats> entry = ranking.get(i);
            SectionStats stats = entry.getValue();
            if (i > 0) {
                builder.append(" | ");
            }
            builder.append(entry.getKey())
                .append(" total=")
                .append(formatMs(stats.totalNs))
                .append("ms avg=")
                .append(formatMicros(stats.averageNs()))
                .append("us max=")
                .append(formatMs(stats.maxNs))
                .append("ms calls=")
                .append(stats.calls);
        }

        long elapsed = Math.max(0L, System.nanoTime() - sessionStartNs);
        ZaldeviaMod.LOGGER.info("[CYBERPUNK-WORLD-JOIN] summary #{} final={} ticks={} elapsed={}ms measured={}ms reason={} top=[{}]",
            sessionId,
            fin,
            sessionTicks,
            formatMs(elapsed),
            formatMs(totalMeasuredNs),
            sessionReason,
            builder);
    }

    private static String formatMs(long ns) {
        // Locale.ROOT keeps the dot as the decimal separator in every user locale; for example,
        // 6_000_000 ns gives "6.000".
        return String.format(Locale.ROOT, "%.3f", ns / 1_000_000.0D);
    }

    private static String formatMicros(long ns) {
        // For example, 1_234_567 ns gives "1234.57".
        return String.format(Locale.ROOT, "%.2f", ns / 1_000.0D);
    }

    /**
     * Accumulates timings for one section; only endSection updates it.
     */
    private static final class SectionStats {
        private long calls;
        private long totalNs;
        private long maxNs;
        private int slowLogCount;

        // Returns true for the first few slow calls of a section, so they get logged.
        private boolean record(long elapsed) {
            calls++;
            totalNs += elapsed;
            if (elapsed > maxNs) {
                maxNs = elapsed;
            }

            if (elapsed >= SLOW_CALL_NS && slowLogCount < 4) {
                slowLogCount++;
                return true;
            }
            return false;
        }

        private long averageNs() {
            // Integer division truncates, and a section with no calls reports 0 rather than
            // dividing by zero.
            return calls <= 0L ? 0L : (totalNs / calls);
        }
    }
}
