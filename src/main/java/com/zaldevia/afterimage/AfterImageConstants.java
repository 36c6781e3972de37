/*
 * After-image timing constants at 20 ticks per second, plus two normalizers.
 */
package com.zaldevia.afterimage;

public final class AfterImageConstants {
    public static final double TICKS_PER_SECOND = 20.0D;
    public static final double DEFAULT_SAMPLE_INTERVAL_SECONDS = 0.05D;
    public static final double MIN_SAMPLE_INTERVAL_SECONDS = 0.05D;

    private AfterImageConstants() {
    }

    /**
     * NaN, infinite or non-positive input gives 0.05. A value of 0.02 rises to 0.05, and 0.2 stays
     * as it is.
     */
    public static double sanitizeSampleIntervalSeconds(double value) {
        if (!Double.isFinite(value) || value <= 0.0D) {
            return DEFAULT_SAMPLE_INTERVAL_SECONDS;
        }
        return Math.max(MIN_SAMPLE_INTERVAL_SECONDS, value);
    }

    /**
     * Ticks below 1 count as 1, so 0 gives 0.05 s and 40 gives 2.0 s.
     */
    public static double ticksToSeconds(int ticks) {
        return Math.max(1, ticks) / TICKS_PER_SECOND;
    }
}
