/*
 * Keeps afterimage history for each entity, keyed by UUID: a deque of snapshots with the newest
 * first, the time of the last accepted sample, and a rolling hue offset. Callers check
 * shouldSample, then call addSnapshot, which rejects snapshots too close to the newest one and
 * trims the deque to the count limit. The clear methods drop the stored state. Every snapshot that
 * is rejected, trimmed or cleared has releaseRecordedPayload called. The maps are plain HashMaps
 * behind one shared INSTANCE.
 */
package com.zaldevia.client.afterimage;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;

public final class AfterImageManager {
    public static final AfterImageManager INSTANCE = new AfterImageManager();

    private final Map<UUID, ArrayDeque<AfterImageSnapshot>> history = new HashMap<>();
    private final Map<UUID, Double> lastSampleTimeSeconds = new HashMap<>();
    private final Map<UUID, Float> nextHueOffset = new HashMap<>();

    public boolean shouldSample(UUID id, double timeSeconds, AfterImageConfig config) {
        return shouldSample(id, timeSeconds, config.sampleIntervalSeconds);
    }

    /**
     * A UUID with no recorded sample always passes. Otherwise the elapsed time is compared with
     * the sanitized interval.
     */
    public boolean shouldSample(UUID id, double timeSeconds, double sampleIntervalSeconds) {
        double interval = AfterImageSampling.sanitizeSampleIntervalSeconds(sampleIntervalSeconds);
        Double last = this.lastSampleTimeSeconds.get(id);
        if (last == null) {
            return true;
        }
        // Small tolerance against floating point rounding.
        return timeSeconds - last >= interval - 1.0e-9;
    }

    public void addSnapshot(UUID id, double timeSeconds, AfterImageSnapshot snapshot, AfterImageConfig config) {
        addSnapshot(id, timeSeconds, snapshot, config.count, config.minDistanceBetweenSnapshots);
    }

    /**
     * The manager takes over the snapshot: it is either stored or released at once.
     */
    public void addSnapshot(UUID id, double timeSeconds, AfterImageSnapshot snapshot, int maxCount, float minDistanceBetweenSnapshots) {
        if (snapshot == null) {
            return;
        }
        ArrayDeque<AfterImageSnapshot> queue = this.history.get(id);
        if (queue == null) {
            queue = new ArrayDeque<>();
            this.history.put(id, queue);
        }
        // Drop snapshots too close to the newest one.
        AfterImageSnapshot newest = queue.peekFirst();
        // A minimum distance of zero or less turns the spacing check off.
        if (newest != null && minDistanceBetweenSnapshots > 0.0f) {
            // The threshold is squared; for example, 0.45 gives 0.2025.
            double minDistanceSqr = minDistanceBetweenSnapshots * minDistanceBetweenSnapshots;
            if (newest.pos.m_82557_(snapshot.pos) < minDistanceSqr) {
                snapshot.releaseRecordedPayload();
                return;
            }
        }
        queue.addFirst(snapshot);
        // A limit of 0 or less removes even the snapshot just added, because a size of 1 already
        // exceeds it.
        while (queue.size() > maxCount) {
            AfterImageSnapshot removed = queue.removeLast();
            if (removed != null) {
                removed.releaseRecordedPayload();
            }
        }
        // The time is recorded only when a snapshot is kept. After a distance rejection, the old
        // time stays, so shouldSample keeps returning true on later ticks.
        this.recordSampleTime(id, timeSeconds);
    }

    void recordSampleTime(UUID id, double timeSeconds) {
        this.lastSampleTimeSeconds.put(id, timeSeconds);
    }

    /**
     * Returns the current offset and stores the next one, which is the current offset plus
     * hueShiftPerImage passed through Mth.m_14187_.
     */
    public float consumeHueOffset(UUID id, AfterImageConfig config) {
        float current = this.nextHueOffset.getOrDefault(id, 0.0f);
        float next = Mth.m_14187_(current + config.rainbow.hueShiftPerImage);
        this.nextHueOffset.put(id, next);
        return current;
    }

    /**
     * Returns the live deque, newest first, or null for an unknown UUID. Changes a caller makes to
     * it alter the stored history.
     */
    public ArrayDeque<AfterImageSnapshot> get(UUID id) {
        return this.history.get(id);
    }

    public void clear(UUID id) {
        ArrayDeque<AfterImageSnapshot> removed = this.history.remove(id);
        AfterImageManager.releaseQueue(removed);
        this.lastSampleTimeSeconds.remove(id);
        this.nextHueOffset.remove(id);
    }

    public void clear() {
        for (ArrayDeque<AfterImageSnapshot> queue : this.history.values()) {
            AfterImageManager.releaseQueue(queue);
        }
        this.history.clear();
        this.lastSampleTimeSeconds.clear();
        this.nextHueOffset.clear();
    }

    /**
     * Releases each payload, then empties the deque so no released snapshot stays reachable
     * through it.
     */
    private static void releaseQueue(ArrayDeque<AfterImageSnapshot> queue) {
        if (queue == null || queue.isEmpty()) {
            return;
        }
        for (AfterImageSnapshot snapshot : queue) {
            snapshot.releaseRecordedPayload();
        }
        queue.clear();
    }
}
