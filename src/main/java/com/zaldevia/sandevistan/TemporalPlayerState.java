package com.zaldevia.sandevistan;

/**
 * Shared player-specific temporal state derived from the world field and owned zones.
 */
public record TemporalPlayerState(
    double worldSlowPct,
    double ownSlowPct,
    double effectiveSlowPct,
    double worldSpeedScale,
    double effectiveSpeedScale,
    boolean frozen,
    int stateRevision
) {

    /**
     * Neutral state: no slow and full speed.
     */
    public static final TemporalPlayerState EMPTY = new TemporalPlayerState(
        0.0,
        0.0,
        0.0,
        1.0,
        1.0,
        false,
        0
    );
}
