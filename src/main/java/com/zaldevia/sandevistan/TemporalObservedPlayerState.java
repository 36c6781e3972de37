/*
 * Immutable record pairing a player id and temporal state with animation counters such as swing,
 * hurt and death times.
 */
package com.zaldevia.sandevistan;

import java.util.UUID;

/**
 * Observed temporal and animation state of a player.
 */
public record TemporalObservedPlayerState(
    UUID playerId,
    TemporalPlayerState playerState,
    boolean sandeActive,
    boolean entityTintActive,
    boolean usingItem,
    int useHand,
    int swingTime,
    int hurtTime,
    int deathTime
) {

    /**
     * A null player state becomes TemporalPlayerState.EMPTY, so the playerState accessor never
     * returns null.
     */
    public TemporalObservedPlayerState {
        playerState = playerState == null ? TemporalPlayerState.EMPTY : playerState;
    }

    public static final TemporalObservedPlayerState EMPTY = new TemporalObservedPlayerState(
        new UUID(0L, 0L),
        TemporalPlayerState.EMPTY,
        false,
        false,
        false,
        -1,
        0,
        0,
        0
    );
}
