/*
 * Slows local client time values according to the effective speed scale from TemporalClientHooks:
 * it shrinks animation deltas and elapsed times, stretches durations, and maintains a virtual wall
 * clock. That clock is shared static state guarded by LOCAL_CLOCK_LOCK. It advances at the scaled
 * rate while the scale is below 1 and is cleared as soon as the scale returns to 1 or above.
 */
package com.zaldevia.client.compat.tacz;

import com.zaldevia.sandevistan.TemporalClientHooks;

public final class TacZClientTemporalCompat {
    private static final long FROZEN_DURATION_MS = 60_000L;
    private static final Object LOCAL_CLOCK_LOCK = new Object();

    private static long localClockLastRealMillis = Long.MIN_VALUE;
    private static long localClockVirtualMillis = Long.MIN_VALUE;

    private TacZClientTemporalCompat() {
    }

    /**
     * Non-positive deltas, a non-finite scale or a scale of 1 or more leave the delta unchanged; a
     * scale of 0.25 turns 1000000 ns into 250000.
     */
    public static long scaleLocalAnimationDelta(long deltaNanos) {
        if (deltaNanos <= 0L) {
            return deltaNanos;
        }
        double speedScale = TemporalClientHooks.getLocalEffectiveSpeedScale();
        if (!Double.isFinite(speedScale) || speedScale >= 1.0D) {
            return deltaNanos;
        }
        if (speedScale <= 0.0D) {
            return 0L;
        }
        return Math.max(0L, (long) Math.floor(deltaNanos * speedScale));
    }

    /**
     * Durations are stretched by dividing: 200 ms at scale 0.5 becomes 400 ms, and Math.max keeps
     * the result from ever falling below the input.
     */
    public static long scaleLocalDurationMillis(long durationMillis) {
        if (durationMillis <= 0L) {
            return durationMillis;
        }
        double speedScale = TemporalClientHooks.getLocalEffectiveSpeedScale();
        if (!Double.isFinite(speedScale) || speedScale >= 1.0D) {
            return durationMillis;
        }
        // Near-zero scales use the fixed 60 s value instead of dividing by an almost-zero number.
        if (speedScale <= 0.0001D) {
            return Math.max(durationMillis, FROZEN_DURATION_MS);
        }
        return Math.max(durationMillis, (long) Math.ceil(durationMillis / speedScale));
    }

    public static long scaleLocalElapsedMillis(long elapsedMillis) {
        if (elapsedMillis <= 0L) {
            return elapsedMillis;
        }
        double speedScale = localSpeedScale();
        if (speedScale >= 1.0D) {
            return elapsedMillis;
        }
        return Math.max(0L, (long) Math.floor(elapsedMillis * speedScale));
    }

    /**
     * A scale of 1 or more clears the state, so the next slowed call re-anchors the virtual clock
     * to real time.
     */
    public static long virtualLocalCurrentTimeMillis() {
        long now = System.currentTimeMillis();
        double speedScale = localSpeedScale();
        if (speedScale >= 1.0D) {
            synchronized (LOCAL_CLOCK_LOCK) {
                localClockLastRealMillis = Long.MIN_VALUE;
                localClockVirtualMillis = Long.MIN_VALUE;
            }
            return now;
        }

        synchronized (LOCAL_CLOCK_LOCK) {
            // On the first call, or when the real clock has gone backwards, the virtual clock
            // restarts at real time.
            if (localClockLastRealMillis == Long.MIN_VALUE || now < localClockLastRealMillis) {
                localClockLastRealMillis = now;
                localClockVirtualMillis = now;
                return localClockVirtualMillis;
            }

            long realDelta = now - localClockLastRealMillis;
            localClockLastRealMillis = now;
            // Example: last real time 1000, virtual time 1000, now 1100 at scale 0.5 gives virtual
            // time 1050.
            localClockVirtualMillis += Math.max(0L, (long) Math.floor(realDelta * speedScale));
            return localClockVirtualMillis;
        }
    }

    /**
     * Negative timestamps are returned unchanged.
     */
    public static long virtualizeLocalTimestamp(long timestampMillis) {
        if (timestampMillis < 0L) {
            return timestampMillis;
        }
        double speedScale = localSpeedScale();
        if (speedScale >= 1.0D) {
            return timestampMillis;
        }

        long now = System.currentTimeMillis();
        // This call also advances the shared virtual clock as a side effect.
        long virtualNow = virtualLocalCurrentTimeMillis();
        long elapsed = Math.max(0L, now - timestampMillis);
        long scaledElapsed = Math.max(0L, (long) Math.floor(elapsed * speedScale));
        // Maps a real timestamp into virtual time; a timestamp 400 ms old at scale 0.5 becomes
        // virtualNow minus 200.
        return virtualNow - scaledElapsed;
    }

    /**
     * Clamps the scale into the range 0 to 1, with non-finite values treated as 1, so callers only
     * need to test for 1 or more; a scale of 0 freezes elapsed time and the virtual clock.
     */
    private static double localSpeedScale() {
        double speedScale = TemporalClientHooks.getLocalEffectiveSpeedScale();
        if (!Double.isFinite(speedScale)) {
            return 1.0D;
        }
        if (speedScale <= 0.0D) {
            return 0.0D;
        }
        return Math.min(1.0D, speedScale);
    }
}
