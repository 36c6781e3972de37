/*
 * Collects GUI render timings per screen and section for a fixed number of frames, then logs a
 * summary sorted by average cost. start clears old data and enables collection. Callers bracket
 * work with startSection/endSection and each frame with beginFrame/endFrame, where a start value
 * of 0 means collection was off and the sample is ignored. endFrame counts frames down and calls
 * stop("completed") at zero, and stop logs the summary and resets. The map and counters change
 * only under the class lock, through synchronized methods or an explicit block, while isEnabled,
 * startSection and the end methods read enabled without it.
 */
package com.zaldevia.client;

import com.zaldevia.ZaldeviaMod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GuiRenderDebugProfiler {
    private static final Map<SectionKey, SectionStats> STATS = new LinkedHashMap<>();

    private static boolean enabled;
    private static int remainingFrames;
    private static int targetFrames;
    private static long startedNanos;

    private GuiRenderDebugProfiler() {
    }

    /**
     * Frames are clamped to at least 1; restarting discards any unlogged stats.
     */
    public static synchronized void start(int frames) {
        STATS.clear();
        targetFrames = Math.max(1, frames);
        remainingFrames = targetFrames;
        startedNanos = System.nanoTime();
        enabled = true;
        ZaldeviaMod.LOGGER.info("[GuiProfiler] started frames={}", targetFrames);
    }

    public static synchronized void stop(String reason) {
        // Nothing to report when collection is off and no data is held.
        if (!enabled && STATS.isEmpty()) {
            ZaldeviaMod.LOGGER.info("[GuiProfiler] no active GUI profile.");
            return;
        }
        enabled = false;
        logSummary(reason);
        STATS.clear();
        remainingFrames = 0;
        targetFrames = 0;
        startedNanos = 0L;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * 0 is the "off" sentinel that endSection and endFrame check.
     */
    public static long startSection() {
        return enabled ? System.nanoTime() : 0L;
    }

    public static void endSection(String screen, String section, long startedAtNanos) {
        if (!enabled || startedAtNanos == 0L) {
            return;
        }
        record(screen, section, System.nanoTime() - startedAtNanos);
    }

    /**
     * The screen argument is not used; this returns the same value as startSection.
     */
    public static long beginFrame(String screen) {
        return startSection();
    }

    /**
     * Records total_frame, then counts down under the class lock. stop is called after that lock
     * is released, so the summary includes this frame.
     */
    public static void endFrame(String screen, long startedAtNanos) {
        if (!enabled || startedAtNanos == 0L) {
            return;
        }
        record(screen, "total_frame", System.nanoTime() - startedAtNanos);
        boolean completed;
        synchronized (GuiRenderDebugProfiler.class) {
            remainingFrames--;
            completed = remainingFrames <= 0;
        }
        if (completed) {
            stop("completed");
        }
    }

    public static synchronized String status() {
        if (!enabled) {
            return "disabled";
        }
        return "enabled, remainingFrames=" + remainingFrames + "/" + targetFrames;
    }

    /**
     * Checks enabled again under the lock, so samples arriving after stop are dropped.
     */
    private static synchronized void record(String screen, String section, long elapsedNanos) {
        if (!enabled) {
            return;
        }
        STATS.computeIfAbsent(new SectionKey(screen, section), ignored -> new SectionStats()).add(elapsedNanos);
    }

    /**
     * Elapsed time is measured from start. Entries are sorted by descending average, and since the
     * sort is stable, equal averages keep the map's insertion order.
     */
    private static void logSummary(String reason) {
        long elapsedNanos = startedNanos == 0L ? 0L : System.nanoTime() - startedNanos;
        ZaldeviaMod.LOGGER.info(
                "[GuiProfiler] summary reason={} targetFrames={} elapsedMs={}",
                reason,
                targetFrames,
                formatMs(elapsedNanos));

        List<Map.Entry<SectionKey, SectionStats>> entries = new ArrayList<>(STATS.entrySet());
        entries.sort(Comparator.comparingDouble((Map.Entry<SectionKey, SectionStats> sectionEntry) -> sectionEntry.getValue().averageNanos()).reversed());
        for (Map.Entry<SectionKey, SectionStats> entry : entries) {
            SectionKey key = entry.getKey();
            SectionStats stats = entry.getValue();
            ZaldeviaMod.LOGGER.info(
                    "[GuiProfiler] screen={} section={} count={} avgMs={} p95Ms={} maxMs={}",
                    key.screen(),
                    key.section(),
                    stats.count(),
                    formatMs((long) stats.averageNanos()),
                    formatMs(stats.percentile95Nanos()),
                    formatMs(stats.maxNanos()));
        }
    }

    private static String formatMs(long nanos) {
        // Nanoseconds to milliseconds with three decimals; Locale.ROOT fixes the decimal point,
        // e.g. 1_234_567 becomes "1.235".
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }

    private record SectionKey(String screen, String section) {
    }

    private static final class SectionStats {
        /**
         * Every sample is kept for the percentile, so memory grows with the frames profiled.
         */
        private final List<Long> samples = new ArrayList<>();
        private long totalNanos;
        private long maxNanos;

        void add(long nanos) {
            samples.add(nanos);
            totalNanos += nanos;
            maxNanos = Math.max(maxNanos, nanos);
        }

        int count() {
            return samples.size();
        }

        double averageNanos() {
            return samples.isEmpty() ? 0.0D : (double) totalNanos / samples.size();
        }

        long maxNanos() {
            return maxNanos;
        }

        /**
         * Takes the sorted index floor(n * 0.95), capped at n - 1: for n = 10 that is index 9, the
         * maximum; for n = 100 it is index 95.
         */
        long percentile95Nanos() {
            if (samples.isEmpty()) {
                return 0L;
            }
            List<Long> sorted = new ArrayList<>(samples);
            sorted.sort(Long::compareTo);
            int index = Math.min(sorted.size() - 1, (int) Math.floor(sorted.size() * 0.95D));
            return sorted.get(index);
        }
    }
}
